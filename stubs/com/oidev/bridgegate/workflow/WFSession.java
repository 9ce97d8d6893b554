package com.oidev.bridgegate.workflow;

import com.oidev.bridgegate.BridgeGateController;
import com.oidev.bridgegate.plugin.PluginBase;

import java.util.HashMap;

/**
 * Stand-in for BridgeGate's WFSession: the session of one workflow run. It has no session variables.
 */
public class WFSession {
	private final HashMap<Long, PluginBase> wfItems = new HashMap<Long, PluginBase>();

	public String getEncoding() {
		return BridgeGateController.getDefaultEncoding();
	}

	/**
	 * @return the text with its session variables expanded: the stand-in has none, so the text as given
	 */
	public String expandWithSessionVars(long wfItemId, String text) {
		return text;
	}

	public void addWfItem(long wfItemId, PluginBase wfItem) {
		wfItems.put(wfItemId, wfItem);
	}

	public PluginBase getWfItemById(long wfItemId) {
		return wfItems.get(wfItemId);
	}
}
