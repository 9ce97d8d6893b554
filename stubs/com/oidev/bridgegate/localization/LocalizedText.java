package com.oidev.bridgegate.localization;

/**
 * Stand-in for BridgeGate's LocalizedText. It has no translations: each key stands for itself,
 * so drop-down values such as ASC or DATE are the very values the plug-ins compare.
 */
public class LocalizedText {

	public static String encodeKey(String key) {
		return key;
	}

	public static String getLocalizedString(String key) {
		return key;
	}

	public static String getGUIKey(String text) {
		return text;
	}

	/**
	 * @return the message's key followed by its arguments
	 */
	public static String encodeMessage(EncodeableMessage message) {
		return message.getKey() + " " + message.getArguments();
	}
}
