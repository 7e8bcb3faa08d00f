/*
 * Copies content sizes from a source repository schema into a target schema and records each
 * copied row in MongoDB. main hands the arguments to run, which parses the flags into fields and
 * then calls updateContentSize. That method opens the Mongo collection first and then both JDBC
 * connections. It streams the source join, queues two target updates per row and flushes them in
 * batches. The target is committed before each batch goes to Mongo, and any exception in this flow
 * sets _failed, which main turns into exit status 1.
 */
package com.weldero.monorail.clone.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class UpdateContentSizeUtil {
	/**
	 * Both connections are opened in updateContentSize with auto-commit off and closed in its
	 * finally block.
	 */
	Connection _src;
	Connection _trg;

	/**
	 * Prefixes are put directly in front of the table names, so they must carry any separator
	 * themselves; for example, prefix "repo." gives "repo.dm_sysobject_s".
	 */
	String _targetPrefix;
	String _sourcePrefix;

	String _sourceJdbcDriver;
	String _sourceJdbcConnection;
	String _sourceJdbcUsername;
	String _sourceJdbcPassword;

	String _targetJdbcDriver;
	String _targetJdbcConnection;
	String _targetJdbcUsername;
	String _targetJdbcPassword;
	String _targetTablePrefix;
	
	String _mongoHost = null;
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;
	/**
	 * Appended as written after the join conditions, so it must be a complete SQL predicate over
	 * the aliases cs, cr and s.
	 */
	String whereClause = null;
	/**
	 * No flag sets this, and a flush happens once count exceeds it, so with 5000 each flush holds
	 * 5001 rows.
	 */
	int _batchSize = 5000;
	
	private MongoClient _mongoClient;
	/**
	 * Set only by the catch in updateContentSize; Mongo write failures logged in writeToMongoDB
	 * leave it false.
	 */
	private boolean _failed = false;
	private DB _mdb;
	/**
	 * The collection named load, assigned in createMongoDBConnection and used by every
	 * writeToMongoDB call.
	 */
	DBCollection load;
	
	private static final Logger lgr = Logger.getLogger(UpdateContentSizeUtil.class);

	public static void main(String[] args) {
		UpdateContentSizeUtil updateUtil = new UpdateContentSizeUtil();
		updateUtil.run(args);
		// A failed Mongo connection already exits with status 1 inside createMongoDBConnection, so
		// reaching this point with _failed set means the JDBC phase threw.
		if (updateUtil._failed) {
			System.exit(1);
		}
		
	}

	/**
	 * Each recognised flag takes the following argument by pre-incrementing ix, and unrecognised
	 * arguments are skipped. A flag given last throws ArrayIndexOutOfBoundsException, which
	 * escapes run because parsing happens outside updateContentSize's try.
	 */
	private void parseParameters(String[] args) {

		for (int ix = 0; ix < args.length; ix++) {
			// DB client
			if (args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
				setSourceJdbcDriver(args[++ix]);
			} else if (args[ix].equals("-sc") || args[ix].equals("--source-connection")) {
				setSourceJdbcConnection(args[++ix]);
			} else if (args[ix].equals("-su") || args[ix].equals("--source-user")) {
				setSourceJdbcUsername(args[++ix]);
			} else if (args[ix].equals("-sp") || args[ix].equals("--source-password")) {
				setSourceJdbcPassword(args[++ix]);
			} else if (args[ix].equals("-td") || args[ix].equals("--target-driver")) {
				setTargetJdbcDriver(args[++ix]);
			} else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
				setTargetJdbcConnection(args[++ix]);
			} else if (args[ix].equals("-tu") || args[ix].equals("--target-user")) {
				setTargetJdbcUsername(args[++ix]);
			} /* db password */ else if (args[ix].equals("-tp") || args[ix].equals("--target-password")) {
				setTargetJdbcPassword(args[++ix]);
			} /* target table prefix */ else if (args[ix].equals("-ttp") || args[ix].equals("--target-table-prefix")) {
				setTargetPrefix(args[++ix]);
			} /* source table prefix */ else if (args[ix].equals("-stp") || args[ix].equals("--source-table-prefix")) {
				setSourcePrefix(args[++ix]);
			} else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
				setMongoHost(args[++ix]);
			} else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
				// A non-numeric port throws NumberFormatException from here.
				setMongoPort(Integer.parseInt(args[++ix]));
			} else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
				setMongoDB(args[++ix]);
			} else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
				setMongoUsername(args[++ix]);
			} else if (args[ix].equals("-mpa") || args[ix].equals("-mpw") ||args[ix].equals("--mongo-password")) {
				setMongoPassword(args[++ix]);
			} else if (args[ix].equals("-wc") || args[ix].equals("--where-clause")) {
				setWhereClause(args[++ix]);
			}
		}
	}

	public void run(String[] args) {
		parseParameters(args);
		
		updateContentSize();

	}

	/**
	 * For each row, the sysobject size is written to dm_sysobject_s and the content size to
	 * dmr_content_s, and both updates increment i_vstamp.
	 */
	private void updateContentSize() {
		// Joins content to its parent sysobject through dmr_content_r, so a content with several
		// parents yields one row per parent.
		String sql = "select cs.r_object_id as csObjID, s.r_object_id as sObjID, cs.full_content_size as cntSizeCS, s.r_full_content_size as cntSizeSys"
				+ " from " + _sourcePrefix + "dmr_content_s cs," +
				_sourcePrefix + "dmr_content_r cr, "+_sourcePrefix+"dm_sysobject_s s"+
				" where s.r_object_id = cr.parent_id and cr.r_object_id=cs.r_object_id and " + whereClause;
		String prepStmtSysObject = "update "+_targetPrefix+"dm_sysobject_s set r_full_content_size=?, i_vstamp=i_vstamp+1 where r_object_id=?";
		String prepStmtContent = "update "+_targetPrefix+"dmr_content_s set full_content_size=?, i_vstamp=i_vstamp+1 where r_object_id=? ";
		
		ResultSet rs = null;
		PreparedStatement stmtSysObject = null, stmtContent = null;
		Statement stmt = null;

		try {
			
				
			// Mongo is connected first, so a MongoException ends the process before any JDBC
			// connection is opened.
			createMongoDBConnection();
			_src = connect(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
			_trg = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
			
			lgr.info("Content select query: "+sql);

			stmt = _src.createStatement();
			// Asks the driver to fetch 10000 rows per round trip while the loop streams the join.
			stmt.setFetchSize(10000);

			rs = stmt.executeQuery(sql);
			stmtSysObject = _trg.prepareStatement(prepStmtSysObject);
			stmtContent = _trg.prepareStatement(prepStmtContent);
			
			// Mirrors the rows queued in the two batches, so Mongo receives exactly the rows of
			// each flush.
			ArrayList<UpdatedValues> payload = new ArrayList<UpdatedValues>();
			
			int count = 0;

			while (rs.next()) {
				stmtSysObject.setDouble(1, rs.getDouble("cntSizeSys"));
				stmtSysObject.setString(2, rs.getString("sObjID"));
				stmtSysObject.addBatch();
				
				stmtContent.setDouble(1, rs.getDouble("cntSizeCS"));
				stmtContent.setString(2, rs.getString("csObjID"));
				stmtContent.addBatch();
				
				count++;
				
				payload.add(new UpdatedValues(rs.getString("sObjID"), rs.getString("csObjID"), rs.getDouble("cntSizeSys"), rs.getDouble("cntSizeCS")));
				
				// With the default 5000 and a query returning 12000 rows, flushes happen at rows
				// 5001 and 10002, and the remaining 1998 go through the block after the loop.
				if (count > _batchSize){
					lgr.info("committing changes to db for "+count+" records");
					int[] resultSys = stmtContent.executeBatch();
					int[] resultCnt = stmtSysObject.executeBatch();
					
					// Auto-commit is off, so this commit makes both batches durable together. A
					// rollback in the catch can only undo the batch in progress.
					_trg.commit();
					
					if (resultSys != null){
						lgr.info("Total number of Sysobjects updated: " + Arrays.stream(resultSys).sum());
					}
					if (resultCnt != null){
						lgr.info("Total number of Content objects updated: " + Arrays.stream(resultCnt).sum());
					}
					count = 0;
					// Runs after the commit, so Mongo receives only rows already written to the
					// target; a fresh list then collects the next batch.
					writeToMongoDB(payload);
					payload = new ArrayList<UpdatedValues>();
				}
				
			}
			
			rs.close();
			
			// Flushes the last partial batch. When the query returned no rows, nothing is executed
			// or sent to Mongo.
			if (count > 0){
				lgr.info("committing changes to db for "+count+" records");
				int[] resultSys = stmtContent.executeBatch();
				int[] resultCnt = stmtSysObject.executeBatch();
				
				_trg.commit();
				
				if (resultSys != null){
					lgr.info("Total number os Sysobjects updated: " + Arrays.stream(resultSys).sum());
				}
				if (resultCnt != null){
					lgr.info("Total number os Sysobjects updated: " + Arrays.stream(resultCnt).sum());
				}
				writeToMongoDB(payload);
			}

		} catch (Exception e) {
			
			// Failures from connect, the query or a flush mark the run failed and roll back the
			// uncommitted batch, while earlier batches stay committed.
			_failed = true;
			e.printStackTrace();
			lgr.error(e.getMessage());
			if (_trg != null) {
				try {
					lgr.warn("Rolling back due to exceptions!");
					_trg.rollback();
					if (stmtContent != null) {
						stmtContent.clearParameters();
					}
					if (stmtSysObject != null) {
						stmtSysObject.clearParameters();
					}
					
				} catch (SQLException ex) {
					lgr.error(ex.getMessage());
					ex.printStackTrace();
				}
			}
			
		} finally {
			// Closes both JDBC connections whether or not the run failed.
			try {
				if (_src != null){
					_src.close();
				}
				if (_trg != null){
					_trg.close();
				}
			} catch (SQLException e) {
				lgr.error(e.getMessage());
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Builds one unordered bulk insert with a document per payload entry, holding both IDs and
	 * both sizes. Exceptions are logged and swallowed, so the target commit stands and the row
	 * loop continues.
	 */
	private void writeToMongoDB(ArrayList<UpdatedValues> payload) {

		try {

			
			BulkWriteOperation bulk = load.initializeUnorderedBulkOperation();
			for(UpdatedValues obj : payload){
				
				BasicDBObject insertDoc = new BasicDBObject();
				
				insertDoc.append("SysObjectID", obj.getSysObjectID());
				insertDoc.append("ContentID", obj.getCsObjectID());
				insertDoc.append("SysObjectSize",obj.getSysCntSize());
				insertDoc.append("ContentSize", obj.getCsCntSize());
				bulk.insert(insertDoc);

				
			}
			
			bulk.execute();
			
			
		} catch (Exception e) {
			lgr.error("Failure during write to Mongo DB",e);
			e.printStackTrace();

		}
	}

	/**
	 * Loads the driver class by name, then turns auto-commit off so updateContentSize controls
	 * commit and rollback.
	 */
	private Connection connect(String driver, String connStr, String user, String password) throws Exception {
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(connStr, user, password);
		conn.setAutoCommit(false);
		
		return conn;
		
	}
	
	private void createMongoDBConnection() {

		try {
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);

			// With a username, the credential is created against the admin database using
			// _mongoPassword; otherwise the client connects without credentials.
			if (_mongoUsername != null) {
				MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin",
						_mongoPassword.toCharArray());
				_mongoClient = new MongoClient(mServer, Arrays.asList(credential));
	
			} else {
				_mongoClient = new MongoClient(mServer);
			}
		
			_mdb = _mongoClient.getDB(_mongoDB);
			load = _mdb.getCollection("load");


		} catch (MongoException e) {
			lgr.error(e);
			e.printStackTrace();
			// Only a MongoException stops the process here, with exit status 1.
			System.exit(1);
		}

		

	}

	public String getTargetPrefix() {
		return _targetPrefix;
	}

	public void setTargetPrefix(String tp) {
		this._targetPrefix = tp;
	}

	public String getSourcePrefix() {
		return _sourcePrefix;
	}

	public void setSourcePrefix(String sp) {
		this._sourcePrefix = sp;
	}
	
	public String getSourceJdbcDriver() {
		return _sourceJdbcDriver;
	}

	public void setSourceJdbcDriver(String _sourceJdbcDriver) {
		this._sourceJdbcDriver = _sourceJdbcDriver;
	}


	public String getSourceJdbcConnection() {
		return _sourceJdbcConnection;
	}

	public void setSourceJdbcConnection(String _sourceJdbcConnection) {
		this._sourceJdbcConnection = _sourceJdbcConnection;
	}

	public String getSourceJdbcUsername() {
		return _sourceJdbcUsername;
	}

	public void setSourceJdbcUsername(String _sourceJdbcUsername) {
		this._sourceJdbcUsername = _sourceJdbcUsername;
	}

	public String getSourceJdbcPassword() {
		return _sourceJdbcPassword;
	}

	public void setSourceJdbcPassword(String _sourceJdbcPassword) {
		this._sourceJdbcPassword = _sourceJdbcPassword;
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

	public String getMongoUsername() {
		return _mongoUsername;
	}

	public void setMongoUsername(String _mongoUsername) {
		this._mongoUsername = _mongoUsername;
	}

	public String getMongoPassword() {
		return _mongoPassword;
	}

	public void setMongoPassword(String _mongoPassword) {
		this._mongoPassword = _mongoPassword;
	}
	
	public String getMongoHost() {
		return _mongoHost;
	}

	public void setMongoHost(String _mongoHost) {
		this._mongoHost = _mongoHost;
	}

	public int getMongoPort() {
		return _mongoPort;
	}

	public void setMongoPort(int _mongoPort) {
		this._mongoPort = _mongoPort;
	}

	public String getMongoDB() {
		return _mongoDB;
	}

	public void setMongoDB(String _mongoDB) {
		this._mongoDB = _mongoDB;
	}


	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
}
