package com.oidev.bridgegate.util;

/**
 * Stand-in for BridgeGate's TextUtil.
 */
public class TextUtil {

	/**
	 * @return true when the text is a whole number greater than zero
	 */
	public static boolean isPositiveIntegralNumeric(String text) {
		return text != null && text.matches("0*[1-9][0-9]*");
	}
}
