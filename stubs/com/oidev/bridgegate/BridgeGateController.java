package com.oidev.bridgegate;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Stand-in for BridgeGate's BridgeGateController: BridgeGate itself is not available here.
 * The root folder comes from the system property bridgegate.root, else the working directory.
 */
public class BridgeGateController {
	private static final BridgeGateController INSTANCE = new BridgeGateController();

	public static BridgeGateController getInstance() {
		return INSTANCE;
	}

	public static String getDefaultEncoding() {
		return "UTF-8";
	}

	/**
	 * @return the Charset of the encoding, or null for a name that is not known
	 */
	public static Charset getCharsetFromEncoding(String encoding) {
		try {
			return Charset.forName(encoding);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getRootDir() {
		return System.getProperty("bridgegate.root", new File("").getAbsolutePath());
	}

	public String getBridgeGateRootDir() {
		return getRootDir();
	}
}
