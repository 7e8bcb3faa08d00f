/*
 * A shim whose dialect hooks are nearly all stubs returning null, false or nothing. Only
 * getDateParameter ("?") and requiresSpecificSetMethod (true) give real values, while the
 * connection, transaction and execute helpers come from the abstract base.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DB2Shim extends AbstractDatabaseShim {
	
	public DB2Shim() {
		
	}
	
	@Override
	public String[] getDefaultDates() {
		return null;
	}

	@Override
	public String getDefaultDate() {
		return null;
	}

	/**
	 * Overridden to false, so the base loop over getDefaultDates, which returns null here, is
	 * never run.
	 */
	@Override
	public boolean isDefaultDate(String rowValue) {
		return false;
	}

	/**
	 * Returning null makes the inherited getTableDef return a definition with the table name only.
	 */
	@Override
	public ResultSet getColumns(String tableName) {
		return null;
	}

	@Override
	public ResultSet getTables(String tablePrefix) {
		return null;
	}

	@Override
	public String getTableName(String tableName) {
		return null;
	}

	@Override
	public String getDateParameter() {
		return "?";
	}

	public boolean requiresSpecificSetMethod() {
		return true;
	}

	@Override
	public String getColumnName(String colName) {
		return null;
	}

	@Override
	public String getTypeAsScript(ColumnDef cd) {
		return null;
	}
	
	

	@Override
	public ResultSet getIndexes(String tableName) {
		return null;
	}

	@Override
	public ResultSet getViews(String tableName) {
		return null;
	}

	@Override
	public String getColumnName(String tableName, String colName) {
		return null;
	}

	@Override
	public boolean createIndex(IndexDef ix) {
		return false;
	}


	@Override
	public String getTypeAsScript(int dataType, long size, boolean isNullable) {
		return null;
	}

	@Override
	public String clean(String tableName) {
		return null;
	}

	@Override
	public String clean(String tableName, String colName) {
		return null;
	}

	@Override
	public void modifyDocumentumObjectModel(boolean isDryRun) {
	}

	@Override
	public IndexDef parseResultSetForIndex(ResultSet rs) throws SQLException {
		return null;
	}

	@Override
	public boolean hasVStampEntry() {
		return false;
	}



}
