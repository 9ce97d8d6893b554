package com.oidev.bridgegate;

/**
 * Stand-in for BridgeGate's Field: one argument of a plug-in item as the designer set it.
 */
public class Field {
	private final String argName;
	private final String value;

	public Field(String argName, String value) {
		this.argName = argName;
		this.value = value;
	}

	public String getArgName() {
		return argName;
	}

	public String getValue() {
		return value;
	}
}
