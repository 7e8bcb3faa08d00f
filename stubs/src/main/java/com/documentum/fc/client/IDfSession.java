/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfId;
import com.documentum.fc.common.IDfList;

public interface IDfSession {

	String getDocbaseName() throws DfException;

	IDfType getType(String typeName) throws DfException;

	IDfPersistentObject getObject(IDfId id) throws DfException;

	IDfPersistentObject getObjectByPath(String path) throws DfException;

	IDfPersistentObject getServerConfig() throws DfException;

	IDfCollection apply(String objId, String functionName, IDfList args, IDfList dataTypes, IDfList values) throws DfException;

	boolean isConnected();

	void disconnect() throws DfException;

	IDfSessionManager getSessionManager();
}
