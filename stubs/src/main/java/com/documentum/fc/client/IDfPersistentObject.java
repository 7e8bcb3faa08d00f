/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.documentum.fc.common.IDfId;

public interface IDfPersistentObject {

	IDfId getObjectId() throws DfException;

	int getAttrCount() throws DfException;

	IDfAttr getAttr(int index) throws DfException;

	String getString(String attrName) throws DfException;

	int getInt(String attrName) throws DfException;

	int getValueCount(String attrName) throws DfException;

	String getRepeatingString(String attrName, int index) throws DfException;

	String getTypeName() throws DfException;

	IDfType getType() throws DfException;

	void fetch(String typeNameIgnored) throws DfException;

	void save() throws DfException;
}
