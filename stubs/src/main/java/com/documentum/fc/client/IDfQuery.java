/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

public interface IDfQuery {

	int DF_READ_QUERY = 0;
	int READ_QUERY = DF_READ_QUERY;
	int DF_QUERY = 1;
	int DF_EXEC_QUERY = 3;

	void setDQL(String dql);

	String getDQL();

	IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
