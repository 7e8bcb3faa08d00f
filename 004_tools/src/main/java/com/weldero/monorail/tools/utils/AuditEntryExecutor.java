/*
 * Inserts one dmi_object_type row for each object ID in its assigned list, using its own JDBC
 * connection and a single transaction. run calls the steps in a fixed order: open the connection
 * with auto-commit off, prepare the insert, add every ID to one batch, execute it, then commit or
 * roll back according to the dry-run flag, then close the statement. The connection is closed on
 * both the success and the failure path.
 */
package com.weldero.monorail.tools.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AuditEntryExecutor implements Runnable {

	public Logger lgr = Logger.getLogger(this.getClass());
	private Connection _targetConn;
	/**
	 * Chunk of IDs handed over by the creator; this task only reads it.
	 */
	private ArrayList<String> objIdList;
	AuditUpdateParameters params;

	/**
	 * Stays null until prepareStatements runs, which is why executeBatch and closeStatements test
	 * it.
	 */
	private PreparedStatement insertIntoDmiObjectType;

	public AuditEntryExecutor(ArrayList<String> idList, AuditUpdateParameters params) {
		this.objIdList = idList;
		this.params = params;
	}

	@Override
	public void run() {
		try {
			initDBConnection();
			prepareStatements();
			for(String objId : objIdList) {
				addToBatch(objId);
			}
			executeBatch();
			closeStatements();
		} catch (Exception e) {
			lgr.error(e);
			e.printStackTrace();
			try {
				if (_targetConn != null) {
					_targetConn.rollback();
				}
			} catch (SQLException e2) {
				lgr.error("Error during roll back", e2);
			}
		} finally {
			try {
				if (_targetConn != null) {
					_targetConn.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
				lgr.error("Error closing DB Connection", e1);
			}			
		}
	}

	private void closeStatements() {
		try {
			if (insertIntoDmiObjectType != null) {
				insertIntoDmiObjectType.close();
			}
		} catch (SQLException e1) {
			lgr.error("Error closing prepared statements", e1);
			e1.printStackTrace();
		}
	}

	private void executeBatch() throws SQLException {
		if (insertIntoDmiObjectType != null) {
			lgr.info("Inserting entries into dmi_object_type with batch size: " + objIdList.size());
			// The whole chunk goes to the database as one batch, e.g. 5000 IDs become 5000 queued
			// inserts sent together.
			int[] updates = insertIntoDmiObjectType.executeBatch();
			lgr.info("Total number of records inserted in dmi_object_type: " + findTotalInserts(updates));
		}
		commitChanges();
	}

	private void commitChanges() {
		try {
			// A dry run still executes the inserts, so database constraints are checked, but the
			// rollback discards every row of the chunk.
			if (params.isDryRun()) {
				lgr.warn("Rolling back transaction as this is a dry run!");
				_targetConn.rollback();
			} else {
				lgr.info("Committing the transaction..");
				_targetConn.commit();
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			lgr.error("Error during commit or roll back", e1);
		} 
	}

	private void addToBatch(String objId) throws SQLException {
		
		insertIntoDmiObjectType.setString(1, objId);
		insertIntoDmiObjectType.setInt(2, params.getiTypeValue());
		insertIntoDmiObjectType.addBatch();

	}

	private void initDBConnection() throws Exception {
		Class.forName(params.getTargetJdbcDriver());
		_targetConn = DriverManager.getConnection(params.getTargetJdbcConnection(), params.getTargetJdbcUsername(), params.getTargetJdbcPassword());

		// Auto-commit is off so that the whole batch forms one transaction, ended by
		// commitChanges or, on failure, rolled back in run.
		_targetConn.setAutoCommit(false);
	}

	private void prepareStatements() throws SQLException {

		// The schema value already ends in a dot, e.g. "dbo." gives dbo.dmi_object_type; the ID
		// and i_type are bound per row and i_partition is always 0.
		insertIntoDmiObjectType = _targetConn.prepareStatement("INSERT INTO " + params.getTargetSchema() + "dmi_object_type (r_object_id, " +
				"i_type ,i_partition) VALUES (?, ?, 0)");

	}

	/**
	 * Adds up the per-insert update counts returned by the driver, e.g. {1, 1, 1} gives 3.
	 */
	private int findTotalInserts(int[] array) {
		int sum = 0;
		for (int i : array) {
			sum += i;
		}
		return sum;
	}
}
