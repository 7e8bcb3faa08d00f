/*
 * Contract each storage backend fulfils: init binds a store, getID streams its content rows,
 * generateID and getDctmPath build new locations, and the getters supply update templates.
 */
package com.weldero.monorail.storage;

import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.common.InputParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IStorage {

	Object getSession() throws FPLibraryException;	
	void init(String store, InputParameters params, Connection conn) throws SQLException, Exception;
	void deInit() throws FPLibraryException;
	ResultSet getID() throws SQLException;
	String generateID(String contentId);
	String getStorageType();
	String getStorageID();
	String getSysObjectStmt();
	String getContentStmt();	
	String getDctmPath(String id, String format);

}
