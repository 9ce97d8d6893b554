package com.oidev.bridgegate.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BridgeGate's EncodeableMessage: a message key and the arguments put in its place-holders.
 */
public class EncodeableMessage {
	private final String key;
	private final List<String> arguments = new ArrayList<String>();

	public EncodeableMessage(String key) {
		this.key = key;
	}

	public void addArgument(String argument) {
		arguments.add(argument);
	}

	public String getKey() {
		return key;
	}

	public List<String> getArguments() {
		return arguments;
	}
}
