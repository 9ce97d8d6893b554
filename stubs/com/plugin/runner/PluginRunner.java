package com.plugin.runner;

import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.workflow.WFSession;

import java.util.HashMap;

/**
 * Plays BridgeGate's part in running one plug-in item, since BridgeGate itself is not available here.
 * Arguments: &lt;plug-in class&gt; [NAME=VALUE ...]. It creates the plug-in, gives it a new WFSession,
 * calls execute with those arguments and prints the returned map, the status and the error messages.
 */
public class PluginRunner {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: PluginRunner <plug-in class> [NAME=VALUE ...]");
			return;
		}
		PluginBase plugin = (PluginBase) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		plugin.setWfSession(new WFSession());
		HashMap<String, String> pluginArgs = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			pluginArgs.put(eq < 0 ? args[i] : args[i].substring(0, eq), eq < 0 ? "" : args[i].substring(eq + 1));
		}
		try {
			System.out.println("Returned: " + plugin.execute(pluginArgs));
		} catch (RuntimeException e) {
			System.out.println("execute threw: " + e);
		}
		System.out.println("Status messages:");
		plugin.getStatusMessages().forEach(m -> System.out.println("  " + m));
		System.out.println("Error messages:");
		plugin.getErrorMessages().forEach(m -> System.out.println("  " + m));
	}
}
