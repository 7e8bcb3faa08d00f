/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

public interface IDfAttr {

	int DM_BOOLEAN = 0;
	int DM_INTEGER = 1;
	int DM_STRING = 2;
	int DM_ID = 3;
	int DM_TIME = 4;
	int DM_DOUBLE = 5;
	int DM_UNDEFINED = 6;

	String getName();

	int getDataType();

	int getLength();

	boolean isRepeating();
}
