/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

import org.apache.logging.log4j.LogManager;

/** Logs through log4j under the caller's class. */
public class DfLogger {

	public static void info(Object source, String message, String[] params, Throwable t) {
		LogManager.getLogger(source.getClass()).info(message, t);
	}

	public static void error(Object source, String message, String[] params, Throwable t) {
		LogManager.getLogger(source.getClass()).error(message, t);
	}
}
