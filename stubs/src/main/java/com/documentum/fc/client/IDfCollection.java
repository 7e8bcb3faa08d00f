/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import java.util.Date;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

public interface IDfCollection {

	boolean next() throws DfException;

	String getString(String attrName) throws DfException;

	int getInt(String attrName) throws DfException;

	Date getTime(String attrName) throws DfException;

	int getAttrCount() throws DfException;

	IDfAttr getAttr(int index) throws DfException;

	void close() throws DfException;
}
