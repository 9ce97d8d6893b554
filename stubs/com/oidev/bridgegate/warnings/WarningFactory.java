package com.oidev.bridgegate.warnings;

/**
 * Stand-in for BridgeGate's WarningFactory.
 */
public class WarningFactory {

	public Warning createWarning(int code, String type, String forName, String groupName) {
		return new Warning(code, type, forName, groupName);
	}
}
