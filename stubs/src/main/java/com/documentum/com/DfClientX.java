/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.com;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;

public class DfClientX {

	public IDfClient getLocalClient() {
		return new DfClient();
	}
}
