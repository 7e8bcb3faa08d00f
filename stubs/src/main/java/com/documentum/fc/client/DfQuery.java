/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;

/** The DQL text runs as SQL on the session's connection. */
public class DfQuery implements IDfQuery {

	private String dql;

	public DfQuery() {
	}

	public DfQuery(String dql) {
		this.dql = dql;
	}

	public void setDQL(String dql) {
		this.dql = dql;
	}

	public String getDQL() {
		return dql;
	}

	public IDfCollection execute(IDfSession session, int queryType) throws DfException {
		return ((DfSession) session).query(dql);
	}
}
