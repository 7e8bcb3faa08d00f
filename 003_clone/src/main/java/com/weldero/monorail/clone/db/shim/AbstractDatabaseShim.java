/*
 * Wraps one JDBC connection that init opens with auto-commit off, so every statement run through
 * the shim joins one transaction until commit or rollback. The shared helpers catch SQLException,
 * log it and report failure through the return value (false, -1 or null). The count, query, update
 * and execute helpers also roll back the whole pending transaction. Naming, views, indexes, column
 * metadata and type scripts are left abstract for each database; getTableDef and createTable
 * combine them to read a table's shape and to script a new one. init must run first, because the
 * connection field is set only there.
 */
package com.weldero.monorail.clone.db.shim;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

public abstract class AbstractDatabaseShim implements IDatabaseShim {

	String driver;
	String connectionString;
	String userName;
	String password;
	String prefix;
	/**
	 * The one connection every method uses. It stays null if init was not called or connecting
	 * failed; close, rollback and commit then do nothing.
	 */
	Connection c;
	Logger lgr = Logger.getLogger(getClass());
	/**
	 * Fetched once in init from the same connection; left null if connecting fails.
	 */
	DatabaseMetaData dmd;
	/**
	 * createTable passes each column through these overrides before scripting it.
	 */
	TableOverrides tableOverrides = new TableOverrides();
	
	public AbstractDatabaseShim() {
		
	}
	
	/**
	 * Initialize the database shim 
	 */
	public void init(String driver, String connectionString, String userName, String password, String prefix) {
		setDriver(driver);
    	setConnectionString(connectionString);
    	setUserName(userName);
    	setPassword(password);
    	setPrefix(prefix);
    	try {
    		// The driver string is only stored and logged here; DriverManager picks the driver
    		// from the connection string.
    		c = DriverManager.getConnection(connectionString, userName, password);
    		// With auto-commit off, work stays pending until commit(), so one rollback() can undo
    		// everything since the last commit.
    		c.setAutoCommit(false);
    		dmd = c.getMetaData();
    	} catch (SQLException sqle) {
    		// Failure is only logged: the caller gets no signal, and c remains null.
    		lgr.error("Error connecting to database, driver=" + driver + " connectionString=" + connectionString, sqle);
    	}
	}
	
	@Override
	public void close() {
		if (c != null) {
			try {
				c.close();
			} catch (SQLException sqle) {
				lgr.error("Error disconnecting from database, driver=" + driver + " connectionString=" + connectionString, sqle);
			}			
		}
	}

	@Override
	public void rollback() {
		if (c != null) {
			try {
				c.rollback();
			} catch (SQLException sqle) {
				lgr.error("Error rolling back DB transaction, driver=" + driver + " connectionString=" + connectionString, sqle);
			}			
		}
	}

	@Override
	public void commit() {
		if (c != null) {
			try {
				c.commit();
			} catch (SQLException sqle) {
				lgr.error("Error committing DB transaction, driver=" + driver + " connectionString=" + connectionString, sqle);
			}			
		}
	}
	
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}
	
	public String getConnectionString() {
		return connectionString;
	}
	
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Exact string match against each entry of getDefaultDates(). For example, with entries {X, Y}
	 * a rowValue of Y returns true, and a null rowValue matches nothing.
	 */
	public boolean isDefaultDate(String rowValue) {
		String[] defaultDates = getDefaultDates();
		for (String def: defaultDates) {
			if (def.equals(rowValue)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tries TRUNCATE first and, on any exception, falls back to DELETE on the same statement;
	 * returns true if either succeeded. A dry run still executes the statement and only skips the
	 * commit, so the change stays pending in the transaction.
	 */
	public boolean truncateTable(String tableName, boolean isDryRun){
		boolean bOK = false;
		String sql = "TRUNCATE TABLE " + getTableName(tableName);
		Statement stmt = null;
		lgr.info("Truncating table: " + sql);
		try {
			stmt = c.createStatement();
			stmt.execute(sql);
			lgr.info("Table: " + tableName + " truncated");
			bOK = true;
		} catch (Exception exe){
			lgr.warn("Cannot truncate the table, so deleting rows one by one " + tableName + ": " + exe.getMessage());
			try{
				// This name is built from the prefix plus the raw table name, not through
				// getTableName.
				String del = "DELETE FROM " + getPrefix() + tableName;
				stmt.execute(del);
				bOK = true;
			} catch (Exception exc2) {
				lgr.error("Cannot truncate the table: " + tableName);
			}
		} finally {
			// Runs on success and on failure alike, so a non-dry run commits whatever else is
			// pending on the connection too.
			if (!isDryRun) {
				commit();
			}
			closeStatement(stmt);
		}
		return bOK;
	}
	
	/**
	 * Drops every view that getViews reports for the table, by its TABLE_NAME column, then the
	 * table itself. The result is true only if the table drop ran without an exception.
	 */
	public boolean dropTable(String tableName, boolean isDryRun){
		boolean bOK = false;
		String sql = "DROP TABLE " + getTableName(tableName);
		Statement stmt = null;
		ResultSet rsViews = null;
		lgr.info("Dropping table: " + sql);
		try {
			rsViews = getViews(tableName);
			stmt = c.createStatement();
			while (rsViews.next()) {
				String viewName = rsViews.getString("TABLE_NAME");
				lgr.info("Drop view: " + viewName);
				stmt.execute("DROP VIEW " + viewName);
			}
			rsViews.close();
			
			stmt.execute(sql);
			lgr.info("Table: " + tableName + " dropped");
			bOK = true;
		} catch (Exception exe){
			lgr.warn("Cannot drop table " + tableName + ": " + exe.getMessage());
		} finally {
			if (!isDryRun) {
				commit();
			}
			// rsViews may already be closed by the try block; closing a closed JDBC ResultSet has
			// no effect.
			try {
				if (rsViews != null) {
					rsViews.close();
				}
			} catch (SQLException sql2) {
				lgr.error("Cannot close result set", sql2);
			}
			closeStatement(stmt);
		}
		return bOK;
	}
	
	/**
	 * Count the number of rows in the specified table.
	 */
	public long countTableRows(String tableName) {
		// -1 is returned when the query fails or yields no row.
		long count = -1;
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) AS the_count FROM " + getTableName(tableName));
			if (rs.next()) {
				count = rs.getLong("the_count");
			}
			rs.close();
			stmt.close();
		} catch (SQLException sqle) {
			lgr.error("Error counting rows in " + getTableName(tableName), sqle);
			// A failed count rolls back all uncommitted work on the shared connection.
			rollback();
		} finally {
			closeStatement(stmt);
		}
		return count;
	}
	
	/**
	 * Execute an SQL query and return a result set
	 */
	public ResultSet executeQuery(String query) {
		// The Statement is deliberately not closed: closing it would also close the ResultSet
		// returned to the caller. On error this returns null after rolling back.
		try {
			Statement stmt = c.createStatement();
			return stmt.executeQuery(query);
		} catch (SQLException sqle) {
			lgr.error("Error executing query: " + query, sqle);
			lgr.error("Transaction will be aborted");
			rollback();
		}
		return null;
	}
	
	/**
	 * Execute an SQL update and return the update count, or -1 on error
	 */
	public long executeUpdate(String update) {
		long result = -1;
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			result = stmt.executeUpdate(update);
			stmt.close();
		} catch (SQLException sqle) {
			lgr.error("Error executing update: " + update, sqle);
			lgr.error("Transaction will be aborted");
			rollback();
		} finally {
			closeStatement(stmt);
		}
		return result;		
	}
	
	
	/**
	 * Execute an SQL update and return the update count, or -1 on error
	 */
	public long executeUpdate(String update, String ignoreExceptionMsg) {
		long result = -1;
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			result = stmt.executeUpdate(update);
			stmt.close();
		} catch (SQLException sqle) {
			if (sqle.getMessage().toLowerCase().contains(ignoreExceptionMsg.toLowerCase())) {
				return -1;
			}
			lgr.error("Error executing update: " + update, sqle);
			lgr.error("Transaction will be aborted");
			rollback();
		} finally {
			closeStatement(stmt);
		}
		return result;		
	}
	
	/**
	 * Execute an SQL statement
	 */
	public boolean execute(String exec) {
		// Returns true only if the statement ran without SQLException; on failure it rolls back
		// and returns false.
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			stmt.execute(exec);
			stmt.close();
			return true;
		} catch (SQLException sqle) {
			lgr.error("Error executing query: " + exec, sqle);
			lgr.error("Transaction will be aborted");
			rollback();
		} finally {
			closeStatement(stmt);
		}
		return false;
	}
	
	/**
	 * The caller owns the returned statement and must close it. A failure here is logged and
	 * returns null, with no rollback.
	 */
	public PreparedStatement prepareStatement(String stmt) {
		boolean result = false;
		try {
			return c.prepareStatement(stmt);
		} catch (SQLException sqle) {
			lgr.error("Error preparing statement: " + stmt, sqle);
		}
		return null;
	}
	
	/**
	 * Default for databases that need no special option; subclasses override these flags.
	 */
	public boolean requiresIdentityInsertOption() {
		return false;
	}
	
	public boolean requiresSpecificSetMethod() {
		return false;
	}
		
	public TableDef getTableDef(String tableName) {
		TableDef td = new TableDef(tableName);
		ResultSet rs = getColumns(tableName);		
		// If getColumns returns null, neither columns nor indexes are read, and the TableDef
		// carries only its name.
		if (rs != null) {
			try {
				while (rs.next()) {
					// NULLABLE 0 is columnNoNulls. Any other value, including unknown, counts as
					// nullable. A DISTINCT column (a PostgreSQL domain) is taken as its base type.
					int dataType = rs.getInt("DATA_TYPE") == Types.DISTINCT ? rs.getInt("SOURCE_DATA_TYPE") : rs.getInt("DATA_TYPE");
					td.addColumn(new ColumnDef(rs.getString("COLUMN_NAME"), dataType, rs.getInt("COLUMN_SIZE"), rs.getInt("NULLABLE") == 0 ? false : true));
				}
				rs.close();
			} catch (SQLException sqle) {
				lgr.error("Error reading table definition: " + tableName, sqle);
			}
			
			// Each index row is turned into an IndexDef by the subclass's parseResultSetForIndex.
			ResultSet rsIndexes = getIndexes(tableName);
			try {
				while (rsIndexes.next()) {
					td.addIndex(parseResultSetForIndex(rsIndexes));
				}
				rsIndexes.close();
			} catch (SQLException sqle) {
				lgr.error("Error reading indexes for table: " + tableName, sqle);
			}
		}
		return td;
	}
	
	
	/**
	 * Create a table.
	 */
	public boolean createTable(TableDef td) {
		// Builds "CREATE TABLE t (a T1,b T2)" from the cleaned table name and each overridden
		// column's cleaned name and type script. For example, two columns A and B give "(A
		// <typeA>,B <typeB>)". The table is then run through execute, so a failure rolls back and
		// returns false.
		StringBuffer sb = new StringBuffer("CREATE TABLE " + clean(td.getName()) + " (");
		boolean bFirst = true;
		String tableName = td.getName();
		for (ColumnDef cd: td) {
			ColumnDef thisCD = tableOverrides.applyOverride(tableName, cd);
			// The comma goes before every column except the first, so the list has no trailing
			// separator.
			if (!bFirst) {
				sb.append(",");
			} else {
				bFirst = false;
			}
			String colName = clean(tableName, thisCD.getColumnName());
			sb.append(colName + " ");
			sb.append(getTypeAsScript(thisCD));
		}
		sb.append(")");
		return execute(sb.toString());
	}
	
	/**
	 * Get the type definition, with nullability
	 */
	public String getTypeAsScript(ColumnDef cd) {
		// The int column size widens to long for the three-argument dialect method, which renders
		// size and nullability.
		return getTypeAsScript(cd.getDataType(), cd.getColumnSize(), cd.isNullable());
	}

	/**
	 * Tolerates null and already-closed statements, so the finally blocks can call it after an
	 * explicit close.
	 */
	private void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException sqle) {
				lgr.error("Cannot close statement", sqle);
			}
		}
	}


}
