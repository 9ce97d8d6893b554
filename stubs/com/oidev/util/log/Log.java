package com.oidev.util.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Stand-in for OIDEV's Log: hands each line on to Log4j 2, under the logger of the class that logs it.
 * A line of a workflow item begins with the item's key.
 */
public class Log {

	public static void debug(Class<?> cls, String message) {
		LogManager.getLogger(cls).debug(message);
	}

	public static void debug(Class<?> cls, String message, Throwable th) {
		LogManager.getLogger(cls).debug(message, th);
	}

	public static void debug(String wfKey, Class<?> cls, String message) {
		LogManager.getLogger(cls).debug("[" + wfKey + "] " + message);
	}

	public static void error(Class<?> cls, String message) {
		LogManager.getLogger(cls).error(message);
	}

	public static void error(String wfKey, Class<?> cls, String message) {
		LogManager.getLogger(cls).error("[" + wfKey + "] " + message);
	}

	/**
	 * @return true when the class's logger writes lines of the level given
	 */
	public static boolean isGreaterOrEqual(Class<?> cls, Level level) {
		return LogManager.getLogger(cls).isEnabled(level);
	}
}
