package com.oidev.bridgegate.plugin;

import java.util.ArrayList;

/**
 * Stand-in for BridgeGate's Plugin: the designer's plug-in item, with the inbound fields set on it,
 * as handed to a plug-in at design time.
 */
public class Plugin {
	private final String name;
	private final ArrayList inboundFieldList = new ArrayList();

	public Plugin(String name) {
		this.name = name;
	}

	/**
	 * @return the item's inbound arguments, each a com.oidev.bridgegate.Field
	 */
	public ArrayList getInboundFieldList() {
		return inboundFieldList;
	}

	public String getVerifyType() {
		return "PLUGIN";
	}

	public String getVerifyForName() {
		return name;
	}

	public String getVerifyGroupName() {
		return "";
	}

	public String getVerifyPluginName() {
		return name;
	}
}
