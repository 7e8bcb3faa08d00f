/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

public interface IDfList {

	void appendString(String value) throws DfException;

	String getString(int index) throws DfException;

	int getCount() throws DfException;
}
