/*
 * Reads the old-to-new artifact classification rows from a mapping table in the target database
 * and hands each row to a TransformExecutor running on a fixed thread pool. Command-line flags
 * fill the connection, schema, thread-count and dry-run settings. For each row, run looks up the
 * row's new classification in the dictionary tables to build a TransformParameters carrying
 * workflows and an approval-signature flag. It also hands every task one map of type ids that is
 * loaded beforehand. All lookups run on the calling thread over one connection before the task is
 * queued, and the main thread then closes that connection and waits for the pool to drain.
 */
package com.weldero.monorail.clone.utils.transform;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TransformTarget {

    public Logger lgr  = Logger.getLogger(this.getClass());

    /**
     * Single connection opened by run and used only on the calling thread for the mapping,
     * dictionary and type lookups; it is closed once every row has been queued.
     */
    Connection _trg; 

    String _targetJdbcDriver; 
    String _targetJdbcConnection; 
    String _targetJdbcUsername;
    String _targetJdbcPassword;
    String _targetSchema;
    boolean _isDryRun = false;
    int _batchLimit = 10000; 
    /**
     * Size of the fixed pool in run; a value below 1 makes the pool factory throw
     * IllegalArgumentException, which run's catch logs.
     */
    int _threadCount = 10;
    
    /**
     * Type name to i_type id, filled once by getItypeValues before any task is queued and then
     * passed by reference to every TransformExecutor.
     */
    Map<String , Integer> itypeMap = new HashMap<String, Integer>();

    public TransformTarget(String [] args) {
        parseParameters(args);
    }

    public void parseParameters(String [] args) {
        try {
            // Each value flag consumes the next argument through args[++i], so the loop steps over
            // it; unknown arguments are ignored and a repeated flag keeps its last value.
            for(int i=0;i<args.length;i++) {
                if(args[i].equals("-td") || args[i].equals("--target-driver")) {
                    setTargetJdbcDriver(args[++i]);
                }
                else if(args[i].equals("-tc") || args[i].equals("--target-connection")) {
                    setTargetJdbcConnection(args[++i]);
                }
                else if(args[i].equals("-tu") || args[i].equals("--target-user")) {
                    setTargetJdbcUsername(args[++i]);
                }
                else if(args[i].equals("-tp") || args[i].equals("--target-password")) {
                    setTargetJdbcPassword(args[++i]);
                }
                else if(args[i].equals("-bl") || args[i].equals("--batch-limit")) {
                    setBatchLimit(Integer.parseInt(args[++i]));
                }
                else if(args[i].equals("-th") || args[i].equals("--thread-count")) {
                    setThreadCount(Integer.parseInt(args[++i]));
                }
                else if(args[i].equals("-tds") || args[i].equals("--target-db-schema")) {
                    setTargetSchema(args[++i]);
                }
                else if(args[i].equals("-dr") || args[i].equals("--dry-run")) {
                    setIsDryRun(true);
                }
            }
        }
        catch(Exception e) {
            // Report errors
            e.printStackTrace();
            // A flag with no value, or a non-numeric number, ends parsing at that point, and the
            // run does not go ahead.
            lgr.error("ERROR: Invalid parameters", e);
            throw new IllegalArgumentException("Invalid parameters", e);
        }
    }

    /**
     * Construction sits outside the try, so an IllegalArgumentException from parsing escapes main
     * uncaught.
     */
    public static void main(String[] args) {
        TransformTarget transform = new TransformTarget(args);
        try {
            transform.run();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        ThreadPoolExecutor threadPool = null;
        try {
            System.out.println("-------- Transformation -------------");
			long overallStart = System.currentTimeMillis();

            lgr.info("----------------------------------------------------");
            lgr.info("Post Clone Tranformation for Contoso during Hypercare");
            lgr.info("Run Parameters:");
            lgr.info(this.toString());
            lgr.info("----------------------------------------------------");

            // The connection comes back with autocommit off; this class only reads through it.
            _trg = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
			
			// Must run before the loop so the map is complete before any task can read it; a query
			// failure is only logged, leaving the map empty or partial.
			getItypeValues();

			// The cast holds because newFixedThreadPool builds a ThreadPoolExecutor, and it is
			// needed for the status getters used below.
			threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
			lgr.info("Maximum Thread Pool Size" + threadPool.getMaximumPoolSize());

            Statement selectStmt = _trg.createStatement();
			ResultSet rsSelect = selectStmt.executeQuery("SELECT "
                + "old_primary_group,old_subgroup,old_artifact,old_category,"
                + "new_primary_group,new_subgroup,new_artifact,new_category"
                + " FROM "
                + getTargetTableName("catalent_artifact_map")
                + "");
			// One task per mapping row; both dictionary queries for a row run here before it is
			// queued, so the loop's pace is set by those lookups rather than by the pool.
			while (rsSelect.next()) {

                String old_primary_group = rsSelect.getString("old_primary_group");
			    String old_subgroup = rsSelect.getString("old_subgroup");
                String old_artifact = rsSelect.getString("old_artifact");
                // getInt returns 0 for an SQL NULL category, and the same holds for new_category.
                int old_category = rsSelect.getInt("old_category");
                
                String new_primary_group = rsSelect.getString("new_primary_group");
                String new_subgroup = rsSelect.getString("new_subgroup");
                String new_artifact = rsSelect.getString("new_artifact");
                int new_category = rsSelect.getInt("new_category");
                
				// Key matched against object_name in the dictionary, e.g. new values QA, SOP and
				// Form give "QA|SOP|Form"; a null part appears as the text null.
				String artifactCombo = new_primary_group+"|"+new_subgroup+"|"+new_artifact;
				
				TransformParameters params = getTransformProperties(artifactCombo);
                
                LSMapping lsMap = new LSMapping(old_primary_group, old_subgroup, old_artifact, old_category, new_primary_group, new_subgroup, new_artifact, new_category);
                
				threadPool.execute(new TransformExecutor( lsMap, itypeMap, params ) );	
			}
			// shut down the pool
			threadPool.shutdown();
			lgr.info("Disconnecting main DB connections...");

			// close database connection
			rsSelect.close();
            selectStmt.close();

			// Closed only after the loop, since every getTransformProperties call above uses it;
			// tasks already queued keep running after this.
			_trg.close();

			// wait for all threads to finish
			while (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
				// awaitTermination returns false after each 60-second timeout while tasks remain,
				// so this status line repeats once a minute until the pool drains.
				lgr.info("Thread Pool Status: "
					+ "Active threads:" + threadPool.getActiveCount()
					+ " Tasks in queue:" + threadPool.getQueue().size()
					+ " Completed tasks: " + threadPool.getCompletedTaskCount()
					+ " Total tasks submitted: " + threadPool.getTaskCount());
			}
			lgr.info("Thread Pool Final Status: "
					+ "Active threads:" + threadPool.getActiveCount()
					+ " Tasks in queue:" + threadPool.getQueue().size()
					+ " Completed tasks: " + threadPool.getCompletedTaskCount()
					+ " Total tasks submitted: " + threadPool.getTaskCount());

            System.out.println(itypeMap);
			long overallEnd = System.currentTimeMillis();
			lgr.info("Overall time: " + (overallEnd - overallStart) + "ms");
        }
        catch(Exception e) {
            // shutdown lets already-queued tasks finish rather than cancelling them, and the
            // method returns without waiting for them.
            lgr.error("ERROR: Transformation failed.", e);
            if (threadPool != null) {
                threadPool.shutdown();
            }
            if (_trg != null) {
                try { _trg.close(); } catch (SQLException ce) { lgr.error("Error closing connection", ce); }
            }
        }
    }

    /**
     * Each call builds a fresh parameter object, so no two tasks share one; the schema is passed
     * with a trailing dot, so a schema s arrives as "s.".
     */
    private TransformParameters getTransformProperties(String artifactCombo) {
		TransformParameters params = new TransformParameters();
        params.setTargetJdbcConnection(_targetJdbcConnection);
		params.setTargetJdbcDriver(_targetJdbcDriver);
		params.setTargetJdbcUsername(_targetJdbcUsername);
		params.setTargetJdbcPassword(_targetJdbcPassword);
        params.setTargetSchema(_targetSchema + ".");
		params.setDryRun(_isDryRun);

		getSettingsFromClassificationDictionary(params, artifactCombo);
        return params;
	}

    /**
     * Two-step lookup: the combination's object_name gives an r_object_id in
     * d2_dictionary_value_sp, whose repeating alias values come from d2_dictionary_value_r. When
     * the combination is missing, params is marked not-found and keeps its defaults; an
     * SQLException is logged and leaves params partly or wholly unset rather than stopping the
     * run.
     */
    private void getSettingsFromClassificationDictionary(TransformParameters params, String artifactCombo){
		PreparedStatement trgStmt = null;
		PreparedStatement trgDxStmt = null;
		try{
		    trgStmt = _trg.prepareStatement("SELECT "
			    + "r_object_id "
			    + " FROM "
			    + getTargetTableName("d2_dictionary_value_sp")
			    + " WHERE object_name=?");
		    trgStmt.setString(1, artifactCombo);
		    ResultSet trgRS = trgStmt.executeQuery();
			if(trgRS.next()){
			    String objectID = trgRS.getString("r_object_id");

				// Ordered by i_position descending, so list index 0 holds the alias with the
				// highest position, and getWfAndSign reads its fixed indexes against this order.
				trgDxStmt = _trg.prepareStatement("SELECT "
					+ "r_object_id,alias_value"
					+ " FROM "
					+ getTargetTableName("d2_dictionary_value_r")
					+ " WHERE r_object_id=? order by i_position desc");
				trgDxStmt.setString(1, objectID);
			    ResultSet trgDxRS = trgDxStmt.executeQuery();
				ArrayList<String> aliasValues = new ArrayList<>();
				while(trgDxRS.next()){
					aliasValues.add(trgDxRS.getString("alias_value"));
				}

				trgDxRS.close();
				trgDxStmt.close();

				getWfAndSign(aliasValues, params);

				lgr.info("Workflows for combination: " + artifactCombo + " - " + Arrays.toString(params.getWfList()));
			    lgr.info("Is Approve Signature required for combination: " + artifactCombo + " - " + params.isApproveSig());
		    }
		    else{
                lgr.error("Dictionary value not found for artifact combination: " + artifactCombo);
			    params.setArtifactComboNotFound(true);
            }

			trgRS.close();

			trgStmt.close();
	       }
		    catch(SQLException e){
			    e.printStackTrace();
			    lgr.error("Error fetching dictionary values for artifact combination: " + artifactCombo + "", e);
		}
		finally{
			// On the normal path both are already closed, and closing a closed JDBC statement has
			// no effect; repeating it here releases them when an exception cuts the try short.
			closeQuietly(trgDxStmt);
			closeQuietly(trgStmt);
		}
    }

	/**
	 * Null statements are skipped, which covers trgDxStmt when the combination was not found or
	 * the first query failed.
	 */
	private void closeQuietly(Statement stmt){
		if(stmt != null){
			try{ stmt.close(); } catch(SQLException e){ lgr.error("Error closing statement", e); }
		}
	}

	/**
	 * With fewer than 15 aliases nothing is set, so params keeps its defaults. Example: 15 aliases
	 * with "Y" at indexes 4 and 7 give [1-GMP-APPROVE, 2-COLLABORATION] in that order; only an
	 * exact "Y" counts, so "y" or "N" adds nothing.
	 */
	private void getWfAndSign(ArrayList<String> aliasValues, TransformParameters params){
		// alias values 3-9 switch the workflows on, value 13 flags approval signatures
		if(aliasValues.size() >= 15){
			ArrayList<String> wfList = new ArrayList<>();
			if(aliasValues.get(3).equals("Y")){
				wfList.add("1-COLLABORATION");
			}
			if(aliasValues.get(4).equals("Y")){
				wfList.add("1-GMP-APPROVE");
			}
			if(aliasValues.get(5).equals("Y")){
				wfList.add("1-GMP-APPROVE-REVIEW");
			}
			if(aliasValues.get(6).equals("Y")){
				wfList.add("1-PERIODIC");
			}
			if(aliasValues.get(7).equals("Y")){
				wfList.add("2-COLLABORATION");
			}
			if(aliasValues.get(8).equals("Y")){
				wfList.add("2-GMP-APPROVE");
			}
			if(aliasValues.get(9).equals("Y")){
				wfList.add("2-GMP-APPROVE-REVIEW");
			}
			// toArray fills the presized array; when no workflow is switched on the result is a
			// zero-length array, not null.
			String [] wfArr = new String[wfList.size()];
			wfArr = wfList.toArray(wfArr);
			params.setWfList(wfArr);

			// The flag is only ever set to true here, never cleared.
			if(aliasValues.get(13).equals("Y")){
				params.setApproveSig(true);
			}
		}
	}

	/**
	 * Both type names are fixed in the query; a type absent from dm_type_s simply has no key in
	 * the map.
	 */
	private void getItypeValues(){
		try{
		    Statement trgStmt = _trg.createStatement();
		    ResultSet trgRS = trgStmt.executeQuery("SELECT "
			    + "name , i_type AS i_type"
			    + " FROM "
			    + getTargetTableName("dm_type_s")
			    + " WHERE name IN ('cd_quality_gmp_effective','cd_quality_gmp_approved')"
			    + "");
			while(trgRS.next()){
			    itypeMap.put(trgRS.getString("name"), Integer.valueOf(trgRS.getInt("i_type")));
            }
            trgRS.close();
			trgStmt.close();
			
		}
		catch(SQLException e){
			e.printStackTrace();
			lgr.error("Error fetching i_type values for types", e);
		}
    }

    /**
     * Only the table name is lowercased; the schema is used as given, so schema S and table D2_X
     * give "S.d2_x".
     */
    public String getTargetTableName(String name) {
        return _targetSchema+"."+ name.toLowerCase(); // table names are lowercased
    }

    /**
     * Class.forName loads the driver class so DriverManager can find it; a missing class or a
     * refused connection throws to the caller.
     */
    public Connection connect(String driver, String connStr, String user, String password) throws Exception {
        Class.forName(driver);
        Connection conn = DriverManager.getConnection(connStr, user, password);

        // Turn autocommit off
        conn.setAutoCommit(false);

        return conn;
    }

    public boolean isDryRun() {
        return _isDryRun;
    }

    /**
     * The banner is logged on every call, whatever value is passed.
     */
    public void setIsDryRun(boolean _isDryRun) {
        this._isDryRun = _isDryRun;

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
