package com.oidev.bridgegate.warnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BridgeGate's Warning: a design-time warning with its code and the values of its place-holders.
 */
public class Warning {
	private final int code;
	private final List<String> placeHolders = new ArrayList<String>();

	public Warning(int code) {
		this.code = code;
	}

	public void setNextPlaceHolder(String value) {
		placeHolders.add(value);
	}

	public int getCode() {
		return code;
	}

	public List<String> getPlaceHolders() {
		return placeHolders;
	}
}
