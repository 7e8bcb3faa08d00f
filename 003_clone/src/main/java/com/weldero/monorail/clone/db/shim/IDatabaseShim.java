/*
 * Lists the operations the cloning code needs from each database: the connection and transaction
 * lifecycle, running SQL, reading table, column, index and view metadata, and truncating, dropping
 * and creating tables and indexes. It also has naming, typing and date hooks that let the same
 * callers build SQL for different databases. AbstractDatabaseShim implements the shared parts over
 * JDBC, and subclasses supply the dialect methods.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IDatabaseShim {
	
	/**
	 * In AbstractDatabaseShim this opens the connection every other method uses, so it must come
	 * first.
	 */
	void init(String driver, String connectionString, String userName, String password, String prefix);
	void close();
	void rollback();
	void commit();
	/**
	 * In AbstractDatabaseShim, isDryRun only skips the commit; the statement still runs.
	 */
	boolean truncateTable(String tableName, boolean isDryRun);
	boolean dropTable(String tableName, boolean isDryRun);
	long countTableRows(String tableName);
	ResultSet executeQuery(String query);
	long executeUpdate(String update);
	/**
	 * Failures whose message contains ignoreExceptionMsg return -1 without rollback.
	 */
	long executeUpdate(String update, String ignoreExceptionMsg);
	PreparedStatement prepareStatement(String stmt);
	boolean execute(String exec);
	/**
	 * List of default/magic date values which
	 * indicate no date.
	 */
	String[] getDefaultDates();
	String getDefaultDate();
	boolean isDefaultDate(String rowValue);
	ResultSet getColumns(String tableName);
	ResultSet getTables(String tablePrefix);
	ResultSet getIndexes(String tableName);
	ResultSet getViews(String tableName);
	String getTableName(String tableName);
	String getColumnName(String colName);
	String getColumnName(String tableName, String colName);
	String getDateParameter();					   
	/**
	 * Capability flags that let callers adjust how they insert rows for a given database.
	 */
	boolean requiresIdentityInsertOption();
	boolean requiresSpecificSetMethod();
	String getConnectionString();
	String getUserName();
	String getPassword();
	String getPrefix();
	void setConnectionString(String connectionString);
	void setUserName(String userName);
	void setPassword(String password);
	void setPrefix(String prefix);
	TableDef getTableDef(String tableName);
	boolean createTable(TableDef td);
	boolean createIndex(IndexDef ix);
	String getTypeAsScript(ColumnDef cd);
	String getTypeAsScript(int dataType, long size, boolean isNullable);
	String clean(String tableName);
	String clean(String tableName, String colName);
	public void modifyDocumentumObjectModel(boolean isDryRun);
	/**
	 * Converts the current row of the getIndexes result into an IndexDef.
	 */
	IndexDef parseResultSetForIndex(ResultSet rs) throws SQLException;
	boolean hasVStampEntry();

}
