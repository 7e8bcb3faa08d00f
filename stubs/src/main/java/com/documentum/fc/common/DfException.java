/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

public class DfException extends Exception {

	public DfException(String message) {
		super(message);
	}

	public DfException(String message, Throwable cause) {
		super(message, cause);
	}
}
