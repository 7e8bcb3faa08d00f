/*
 * Copies filestore sequence counters (i_last_no in dmi_sequence_s) from a source database to a
 * target database, translating each store name through a StorageMap. main turns flag and value
 * pairs into fields through the setters and then calls run. run opens both JDBC connections with
 * auto-commit off and reads every source counter together with its dm_store_sp name. For each name
 * the map knows, it updates the matching target counter. Target changes are committed only when
 * dry run is off; otherwise, or on any exception, they are rolled back, and both connections are
 * closed at the end.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.StorageMap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * UpdateDataTickerClass
 *
 */
public class UpdateDataTickerCounters {
	
	/** tool version for the tool */
	private static final String		TOOL_VERSION		= "1.3.0";

	/**
	 * Path handed to the StorageMap constructor; the map resolves source store names to target
	 * store names.
	 */
	private String storageMapFileName = null;
	String sourceJdbcDriver = null;
	String sourceJdbcConnection = null;
	String sourceJdbcUsername = null;
	String sourceJdbcPassword = null;
	String targetJdbcDriver = null;
	String targetJdbcConnection = null;
	String targetJdbcUsername = null;
	String targetJdbcPassword = null;
	/**
	 * When true, every update still executes against the target but is rolled back instead of
	 * committed.
	 */
	boolean dryRun = false;
	
	public static void main(String[] args) throws Exception {
		UpdateDataTickerCounters flg = new UpdateDataTickerCounters();
		// Each value flag consumes the following argument via ++ix, so a value flag given as the
		// last argument throws ArrayIndexOutOfBoundsException before run starts.
		for(int ix = 0; ix < args.length; ix++) {
			if(args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
				flg.setSourceJdbcDriver(args[++ix]);
			} else if(args[ix].equals("-sc") || args[ix].equals("--source-connection")) {
				flg.setSourceJdbcConnection(args[++ix]);
			} else if(args[ix].equals("-su")|| args[ix].equals("--source-username")) {
				flg.setSourceJdbcUsername(args[++ix]);
			} else if(args[ix].equals("-sp") || args[ix].equals("--source-password")) {
				flg.setSourceJdbcPassword(args[++ix]);
			} else if(args[ix].equals("-td") || args[ix].equals("--target-driver")) {
				flg.setTargetJdbcDriver(args[++ix]);
			} else if(args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
				flg.setTargetJdbcConnection(args[++ix]);
			} else if(args[ix].equals("-tu") || args[ix].equals("--target-username")) {
				flg.setTargetJdbcUsername(args[++ix]);
			} else if(args[ix].equals("-tp") || args[ix].equals("--target-password")) {
				flg.setTargetJdbcPassword(args[++ix]);
			} else if(args[ix].equals("-sm") || args[ix].equals("--storage-map")) {
				flg.setStorageMapFileName(args[++ix]);
			} else if(args[ix].equals("-dr") || args[ix].equals("--dry-run")) {
				flg.setDryRun(true);
			} else {
				// Any unrecognised token aborts the whole tool before a connection is opened,
				// including a value left over after a flag that takes none.
				throw new Exception("Unknown parameter: "+args[ix]);
			}
		}
		flg.run();
	}
	
	
	/**
	 * Default constructor
	 */
	public UpdateDataTickerCounters() {
		super();
	}
	
	/**
	 * This executes the UpdateDataTicker Counters command line tool execution
	 * @throws Exception is a generic exception is thrown
	 */
	public void run() throws Exception{
		System.out.println("Running tool version: "+TOOL_VERSION);
		StorageMap sm = null;
		Connection srcConn = null;
		Connection trgConn = null;
		try {

			// Start reading the storage map
			sm = new StorageMap(storageMapFileName);
			
			// Open Source DB
	        Class.forName(sourceJdbcDriver);
	        srcConn = DriverManager.getConnection(sourceJdbcConnection, sourceJdbcUsername, sourceJdbcPassword);
	        // Auto-commit is off on both connections, so target updates stay pending until the
	        // explicit commit or rollback below.
	        srcConn.setAutoCommit(false);
			// Open Target DB
			Class.forName(targetJdbcDriver);
	        trgConn = DriverManager.getConnection(targetJdbcConnection, targetJdbcUsername, targetJdbcPassword);
	        trgConn.setAutoCommit(false);
	        
	        // Prepare update statement
	        PreparedStatement trgUpd = trgConn.prepareStatement("UPDATE dmi_sequence_s SET i_last_no = ? WHERE SUBSTRING(r_object_id, 3, 16) IN "+
	        		"(SELECT SUBSTRING(r_object_id, 3, 16) FROM dm_store_sp WHERE name = ?)");
	        
	        // Start reading dm_store_sp
	        Statement srcStmt = srcConn.createStatement();
	        // A counter row is paired with a store when their r_object_id values agree in the 16
	        // characters starting at position 3, which lets the query bypass any direct link
	        // column.
	        ResultSet srcRs = srcStmt.executeQuery("SELECT s.i_last_no AS i_last_no, st.name AS name FROM dmi_sequence_s s, dm_store_sp st "+
	        		"WHERE SUBSTRING(s.r_object_id, 3, 16) = SUBSTRING(st.r_object_id, 3, 16)");
	        while(srcRs.next()) {
	        	long iLastNo = srcRs.getLong("i_last_no");
	        	String name = srcRs.getString("name");
	        	
	        	// Get entry from SME
	        	StorageMap.StorageMapEntry sme = sm.getEntryForSource(name);
	        	// Source stores with no map entry are skipped, leaving their target counters
	        	// untouched.
	        	if(sme != null) {
		        	String trgName = sme.getTargetName();
	        		// Update target
	        		System.out.println("Updating target counter for filestore '"+trgName+"' with value "+iLastNo+" read from source filestore '"+name+"'");
	        		trgUpd.setLong(1, iLastNo);
	        		trgUpd.setString(2, trgName);
	        		// r counts the target sequence rows tied to stores named trgName: 0 if the
	        		// target has no such store, and 2 if two stores share that name.
	        		int r = trgUpd.executeUpdate();
	        		System.out.println("UpdtedCount="+r);
	        	}
	        }
	        
	        // Commit if not dry run
	        if(!isDryRun()) {
	        	System.out.println("Updates committed");
	        	// Commit happens only after the loop, so all counters are applied together or not
	        	// at all.
	        	trgConn.commit();
	        } else {
	        	System.out.println("Dry Run! Updates not committed");
	        	// Rolling back still lets a dry run report the per-store update counts printed
	        	// above.
	        	trgConn.rollback();
	        	
	        }
		} catch(Exception exc) {
			exc.printStackTrace();
			if(trgConn != null) {
				// A failure partway through rolls back any updates already executed, and the
				// exception is then rethrown to the caller; a failing rollback is only printed.
				try { trgConn.rollback(); } catch(Exception rbExc) { rbExc.printStackTrace(); }
			}
			throw exc;
		} finally {
			// Each close has its own try, so a failure closing the target connection still lets
			// the source connection close.
			if(trgConn != null) {
				try { trgConn.close(); } catch(Exception clExc) { clExc.printStackTrace(); }
			}
			if(srcConn != null) {
				try { srcConn.close(); } catch(Exception clExc) { clExc.printStackTrace(); }
			}
		}
	}


	/**
	 * Storage map path as last set, or null if never given.
	 */
	public String getStorageMapFileName() {
		return storageMapFileName;
	}


	public void setStorageMapFileName(String storageMapFileName) {
		this.storageMapFileName = storageMapFileName;
	}


	public String getSourceJdbcDriver() {
		return sourceJdbcDriver;
	}


	public void setSourceJdbcDriver(String sourceJdbcDriver) {
		this.sourceJdbcDriver = sourceJdbcDriver;
	}


	public String getSourceJdbcConnection() {
		return sourceJdbcConnection;
	}


	public void setSourceJdbcConnection(String sourceJdbcConnection) {
		this.sourceJdbcConnection = sourceJdbcConnection;
	}


	public String getSourceJdbcUsername() {
		return sourceJdbcUsername;
	}


	public void setSourceJdbcUsername(String sourceJdbcUsername) {
		this.sourceJdbcUsername = sourceJdbcUsername;
	}


	public String getSourceJdbcPassword() {
		return sourceJdbcPassword;
	}


	public void setSourceJdbcPassword(String sourceJdbcPassword) {
		this.sourceJdbcPassword = sourceJdbcPassword;
	}


	public String getTargetJdbcDriver() {
		return targetJdbcDriver;
	}


	public void setTargetJdbcDriver(String targetJdbcDriver) {
		this.targetJdbcDriver = targetJdbcDriver;
	}


	public String getTargetJdbcConnection() {
		return targetJdbcConnection;
	}


	public void setTargetJdbcConnection(String targetJdbcConnection) {
		this.targetJdbcConnection = targetJdbcConnection;
	}


	public String getTargetJdbcUsername() {
		return targetJdbcUsername;
	}


	public void setTargetJdbcUsername(String targetJdbcUsername) {
		this.targetJdbcUsername = targetJdbcUsername;
	}


	public String getTargetJdbcPassword() {
		return targetJdbcPassword;
	}


	public void setTargetJdbcPassword(String targetJdbcPassword) {
		this.targetJdbcPassword = targetJdbcPassword;
	}


	/**
	 * Read once in run, after all updates, to choose between commit and rollback.
	 */
	public boolean isDryRun() {
		return dryRun;
	}


	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	


}
