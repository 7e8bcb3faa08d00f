/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.common;

public interface IDfLoginInfo {

	void setUser(String user);

	String getUser();

	void setPassword(String password);

	String getPassword();

	void setDomain(String domain);

	String getDomain();
}
