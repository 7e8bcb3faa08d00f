/*
 * Stand-in for the content-server client API (com.documentum.*), which is proprietary and not served.
 * Only the members that monorail calls; a session is a JDBC connection to the repository database.
 */
package com.documentum.fc.client;

import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;

public interface IDfType extends IDfPersistentObject {

	String getName() throws DfException;

	IDfType getSuperType() throws DfException;

	int getTypeAttrCount() throws DfException;

	IDfAttr getTypeAttr(int index) throws DfException;

	String getTypeAttrNameAt(int index) throws DfException;

	boolean isTypeOf(String typeName) throws DfException;

	boolean isSubTypeOf(String typeName) throws DfException;
}
