/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfLoginInfo;

public interface IDfSessionManager {

	void setIdentity(String docbase, IDfLoginInfo loginInfo) throws DfException;

	IDfSession getSession(String docbase) throws DfException;

	void release(IDfSession session) throws DfException;
}
