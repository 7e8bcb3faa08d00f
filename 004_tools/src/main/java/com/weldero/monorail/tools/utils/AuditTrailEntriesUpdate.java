/*
 * Fills dmi_object_type with one row for every r_object_id in the schema's dm_audittrail_s table,
 * tagged with the i_type that dm_type_s lists for dm_audittrail. main parses command-line options
 * into the fields. run then opens one connection, reads the i_type, packs the settings into an
 * AuditUpdateParameters object, and streams the IDs in chunks of the batch limit to a fixed thread
 * pool of AuditEntryExecutor tasks. Each task writes and commits its chunk on its own connection,
 * so this connection only reads. run returns once the pool has finished every submitted task, or
 * earlier when an error is thrown.
 */
package com.weldero.monorail.tools.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Inserts a dmi_object_type entry for every dm_audittrail object
 *
 */
public class AuditTrailEntriesUpdate {
	
	public static final Logger lgr = Logger.getLogger(AuditTrailEntriesUpdate.class);	
	
	// instance variables
	Connection _trg;
	String _targetJdbcDriver;
	String _targetJdbcConnection;
	String _targetJdbcUsername;
	String _targetJdbcPassword;
	String _targetSchema;
	boolean _isDryRun = false;
	/**
	 * Sets both the number of IDs per task and the select's fetch size.
	 */
	int _batchLimit = 5000;
	/**
	 * Number of tasks that may insert at the same time, each holding its own connection.
	 */
	int _threadCount = 10;
	/**
	 * Stays 0 until getItypeValue finds a row, and run treats 0 as not found.
	 */
	int iTypeValue = 0;
	AuditUpdateParameters auParams;

	public AuditTrailEntriesUpdate(String[] args) {

		parseParameters(args);
	}

	public void parseParameters(String[] args) {

		try {

			// Each option that takes a value consumes the next argument through ++ix; unrecognised
			// arguments are skipped, --dry-run takes no value, and a repeated option overrides the
			// earlier one.
			for (int ix = 0; ix < args.length; ix++)
				if (args[ix].equals("-td") || args[ix].equals("--target-driver"))
					setTargetJdbcDriver(args[++ix]);
				else if (args[ix].equals("-tc") || args[ix].equals("--target-connection"))
					setTargetJdbcConnection(args[++ix]);
				else if (args[ix].equals("-tu") || args[ix].equals("--target-user"))
					setTargetJdbcUsername(args[++ix]);
				else if (args[ix].equals("-tp") || args[ix].equals("--target-password"))
					setTargetJdbcPassword(args[++ix]);
				else if (args[ix].equals("-bl") || args[ix].equals("--batch-limit"))
					setBatchLimit(Integer.parseInt(args[++ix]));
				else if (args[ix].equals("-th") || args[ix].equals("--thread-count"))
					setThreadCount(Integer.parseInt(args[++ix]));
				else if (args[ix].equals("-tds") || args[ix].equals("--target-db-schema"))
					setTargetSchema(args[++ix]);
				else if (args[ix].equals("-dr") || args[ix].equals("--dry-run"))
					setIsDryRun(true);

		} catch (Exception e) {
			// A trailing option with no value, or a non-numeric count, ends the process with
			// status 1 before anything runs.
			e.printStackTrace();
			lgr.error("ERROR: Invalid parameters", e);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		AuditTrailEntriesUpdate auUpdate = new AuditTrailEntriesUpdate(args);
		auUpdate.run();
	}

	public void run() {
		
		long overallStart = System.currentTimeMillis();
		lgr.info("---------------------------------------------------------");
		lgr.info("Insert entries for Audit Trails in dmi_object_type table.");
		lgr.info("---------------------------------------------------------");

		ResultSet rsSelect = null;
		try {
			_trg = connect(_targetJdbcDriver, _targetJdbcConnection, _targetJdbcUsername, _targetJdbcPassword);
					
			//take the i_type of dm_audittrail from target db
			getItypeValue();
			// Must follow getItypeValue, because the parameters object captures iTypeValue when it
			// is built.
			createParamsObject();
			
			// getItypeValue leaves 0 when no dm_type_s row matches or its query fails, so in
			// either case nothing is inserted.
			if (iTypeValue != 0) {
				ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
				lgr.info("Maximum Thread Pool Size" + threadPool.getMaximumPoolSize());
				try {

				String sql = "SELECT r_object_id from " + getTargetTableName("dm_audittrail_s");
				_trg.setAutoCommit(false);
				
				ArrayList<String> idList = new ArrayList<String>();
				
				PreparedStatement selectStmt = _trg.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				// The fetch size asks the driver to fetch about one chunk of rows per round trip
				// while the rows are read.
				selectStmt.setFetchSize(_batchLimit);
				rsSelect = selectStmt.executeQuery();

				while (rsSelect.next()) {
					String rObjectId = rsSelect.getString("r_object_id");

					idList.add(rObjectId);
					
					// With a limit of 5000 and 12,000 rows, tasks are submitted after the 5000th
					// and 10,000th rows, and the remaining 2000 IDs go out after the loop.
					if (idList.size() >= _batchLimit) {
						// launch thread to process the arraylist
						threadPool.execute(new AuditEntryExecutor(idList,auParams));
						//reset the arraylist so they do not get added to next thread
						idList = new ArrayList<String>();
					}
				}

				// if there are some less than a batch left to process
				if (idList.size() > 0) {
					threadPool.execute(new AuditEntryExecutor(idList,auParams));
				}

				} finally {
				// Shutdown runs even when the select fails, so no new tasks are accepted, already
				// submitted tasks still run, and the pool threads end afterwards.
				threadPool.shutdown();
				}

				// Waits in 60-second steps, logging pool progress after each step that ends before
				// every task is done.
				while (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
					lgr.info("Thread Pool Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:"
							+ threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: "
							+ threadPool.getTaskCount());
				}
			} else {
				lgr.error("Aborting the process, unable to fetch i_type value for dm_audittrail"); 				
			}

		} catch (Exception e) {
			lgr.error(e);
			e.printStackTrace();
		} finally {
			if (_trg != null) {
				try {
					_trg.close();
				} catch (SQLException e) {
					lgr.error(e);
					e.printStackTrace();
				}
			}
		}

		long overallEnd = System.currentTimeMillis();
		lgr.info("Overall time: " + (overallEnd-overallStart) + "ms");
	}

	private void createParamsObject() {

		// A dot is appended because the executor puts the schema directly before the table name,
		// e.g. "dbo" becomes "dbo.".
		auParams = new AuditUpdateParameters(_targetJdbcDriver, _targetJdbcConnection, _targetJdbcUsername, _targetJdbcPassword,
				_targetSchema+"." , _isDryRun, iTypeValue);
	}

	private void getItypeValue() {
		
		
		try {
			Statement trgStmt = _trg.createStatement();
			ResultSet trgRS = trgStmt.executeQuery("SELECT i_type AS iType FROM " + getTargetTableName("dm_type_s") + " WHERE name='dm_audittrail'");
			if(trgRS.next()) {
				iTypeValue = trgRS.getInt("iType");
			}
			trgRS.close();
			trgStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			lgr.error("Error fetching i_type values for type - dm_audittrail", e);
		}		
	}

	/**
	 * Qualifies and lower-cases a table name, e.g. ("dbo", "DM_TYPE_S") gives "dbo.dm_type_s".
	 */
	public String getTargetTableName(String name) {

		return _targetSchema + "." + name.toLowerCase();
	}
	
	public Connection connect(String driver, String connStr, String user, String password) throws Exception {
		// Loading the class lets a driver that registers itself register with DriverManager before
		// the connection is requested.
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(connStr, user, password);
		conn.setAutoCommit(false);
		return conn;
	}

	public boolean isDryRun() {
		return _isDryRun;
	}

	public void setIsDryRun(boolean _isDryRun) {
		this._isDryRun = _isDryRun;
		// The banner is logged as soon as the flag is parsed, before any connection is opened.
		lgr.info("----------- Dry Run, No Changes will be made --------------");
	}

	public String getTargetJdbcDriver() {
		return _targetJdbcDriver;
	}

	public void setTargetJdbcDriver(String _targetJdbcDriver) {
		this._targetJdbcDriver = _targetJdbcDriver;
	}

	public String getTargetJdbcConnection() {
		return _targetJdbcConnection;
	}

	public void setTargetJdbcConnection(String _targetJdbcConnection) {
		this._targetJdbcConnection = _targetJdbcConnection;
	}

	public String getTargetJdbcUsername() {
		return _targetJdbcUsername;
	}

	public void setTargetJdbcUsername(String _targetJdbcUsername) {
		this._targetJdbcUsername = _targetJdbcUsername;
	}

	public String getTargetJdbcPassword() {
		return _targetJdbcPassword;
	}

	public void setTargetJdbcPassword(String _targetJdbcPassword) {
		this._targetJdbcPassword = _targetJdbcPassword;
	}

	public String getTargetSchema() {
		return _targetSchema;
	}

	public void setTargetSchema(String _targetSchema) {
		this._targetSchema = _targetSchema;
	}

	public int getBatchLimit() {
		return _batchLimit;
	}

	public void setBatchLimit(int _batchLimit) {
		this._batchLimit = _batchLimit;
	}

	public int getThreadCount() {
		return _threadCount;
	}

	public void setThreadCount(int _threadCount) {
		this._threadCount = _threadCount;
	}
}
