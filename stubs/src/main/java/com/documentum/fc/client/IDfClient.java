/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfLoginInfo;

public interface IDfClient {

	IDfSession newSession(String docbase, IDfLoginInfo loginInfo) throws DfException;

	IDfSessionManager newSessionManager() throws DfException;
}
