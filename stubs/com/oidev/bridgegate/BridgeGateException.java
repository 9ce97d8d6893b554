package com.oidev.bridgegate;

/**
 * Stand-in for BridgeGate's BridgeGateException: BridgeGate itself is not available here.
 * Unchecked, since the plug-ins throw it from methods that do not declare it.
 */
public class BridgeGateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BridgeGateException(String message) {
		super(message);
	}
}
