package com.oidev.bridgegate.plugin;

/**
 * Stand-in for BridgeGate's PluginInboundArg: an inbound argument that the designer shows as a drop-down of values.
 */
public class PluginInboundArg {
	private final String name;
	private final String[] values;

	public PluginInboundArg(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String[] getValues() {
		return values;
	}
}
