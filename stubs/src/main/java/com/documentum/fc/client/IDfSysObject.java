/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfTime;

public interface IDfSysObject extends IDfPersistentObject {

	String getObjectName() throws DfException;

	IDfTime getModifyDate() throws DfException;

	String getFile(String path) throws DfException;

	void setFile(String path) throws DfException;
}
