package com.oidev.bridgegate.warnings;

/**
 * Stand-in for BridgeGate's WarningFactory. The stand-in shows warnings nowhere, so only the code is kept.
 */
public class WarningFactory {

	public Warning createWarning(int code, String type, String forName, String groupName) {
		return new Warning(code);
	}
}
