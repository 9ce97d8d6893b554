package com.oidev.bridgegate.plugin;

import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for BridgeGate's PluginBase: the base of a plug-in item that BridgeGate runs in a workflow.
 * It keeps the item's status and error messages, with or without a session.
 */
public abstract class PluginBase implements Serializable {
	private static final long serialVersionUID = 1L;

	protected transient WFSession wfSession;
	protected long wfItemId;
	private final List<String> statusMessages = new ArrayList<String>();
	private final List<String> errorMessages = new ArrayList<String>();

	public abstract HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException;

	public void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
		wfSession.addWfItem(wfItemId, this);
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void appendStatusMessage(String message) {
		statusMessages.add(message);
	}

	public void appendErrorMessage(String message) {
		errorMessages.add(message);
	}

	public List<String> getStatusMessages() {
		return statusMessages;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	/**
	 * @return the item's name in the designer; the stand-in's items have none
	 */
	public String getWfItemName() {
		return null;
	}

	/**
	 * @return the key that BridgeGate's log lines of this item begin with
	 */
	public String getWfKey() {
		return "item " + wfItemId;
	}
}
