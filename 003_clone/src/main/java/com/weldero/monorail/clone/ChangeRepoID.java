/*
 * Copies the tables of a database schema from a source JDBC connection to a target one and then
 * checks the row counts on both sides. Settings come from an optional defaults file, then from
 * command-line flags or a Properties object, and validate checks them before run starts. run opens
 * both connections and takes the table list from the target's metadata or from the copy list. It
 * then closes the connections and hands each table, or each of its sixteen r_object_id segments,
 * to a CloneExecutor on a fixed thread pool that shares one CloneEnginePool. After the pool drains
 * it reconnects, can set views_valid to 0, and writes a summary report comparing source and target
 * row counts.
 */
package com.weldero.monorail.clone;

import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.clone.db.CloneEngine;
import com.weldero.monorail.clone.db.CloneEngineParameters;
import com.weldero.monorail.clone.db.CloneEnginePool;
import com.weldero.monorail.clone.db.CloneExecutor;
import com.weldero.monorail.clone.utils.TableMap;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * One instance holds both the settings and the run state. The _src and _trg fields are reused for
 * two connection pairs in turn: the first pair reads the table list, and the second serves view
 * invalidation and the report once every copy task has finished.
 */
public class ChangeRepoID {
	/**
	 * Opened by run, closed before any copy task is submitted, and reopened afterwards. The tasks
	 * receive only the connection settings, through CloneEngineParameters.
	 */
	Connection _src;
	Connection _trg;
	/**
	 * Metadata of the target connection, set in run before getTables reads the table list from it.
	 */
	DatabaseMetaData _dmd;
	String _prefix;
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
	String _tableMapFileName;	
	/**
	 * Rows per batch and batches per commit. Both reach the engines unchanged through
	 * getEngineParameters.
	 */
	int _batchLimit = 10000;
	int _batchesToCommit = 100;
	boolean _bInvalidateViews = false;
	boolean _bTestOnly = false;
	boolean _bNoBatch = false;
	/**
	 * Size of the fixed thread pool, so at most this many tables or segments are copied at the
	 * same time.
	 */
	int _threadCount = 10;
	/**
	 * ignoreList holds table names skipped by getTables with a case-insensitive exact match.
	 * ignoreITypeList is passed to the engines only when ignoreList is non-null.
	 */
	String[] ignoreList = null;
	String[] ignoreITypeList = null;
	/**
	 * When non-null, getTables returns exactly these names and does not read the target metadata.
	 */
	String[] copyList;

	/**
	 * Tables whose copy is split into sixteen tasks by the last character of r_object_id. The list
	 * starts empty, so by default no table is segmented.
	 */
	String[] segmentList = new String[0];

	/**
	 * Filled from the file named by the default-list option and handed to every engine. It stays
	 * an empty Properties when no such file is given.
	 */
	Properties defaultValues = new Properties();


	
	/**
	 * Shown in the usage text, the log and the summary report header.
	 */
	public static final String _version="1.8.0";
	/**
	 * When null, the summary report goes to standard output instead of a file.
	 */
	String reportFilename = null;

    public static final String DM_POLICY_FIX_FLAG = "DM_POLICY_FIX";
    public static final String TASK_NAME_FIX_FLAG = "TASK_NAME_FIX";
	
	Logger lgr = Logger.getLogger(getClass());

	private TableMap _tableMap;

    public ChangeRepoID() {
        super();
    }
    
    /**
     * Parsing happens inside the constructor, so bad flags can end the process before the caller
     * gets an instance.
     */
    public ChangeRepoID( String[] args ) {
        super();
        parseParameters( args );
    }
    
	/**
	 * Keys match the long flag names without their leading dashes, e.g. source-driver or
	 * batch-limit.
	 */
	public ChangeRepoID( Properties props ) {
		super();
		parseParameters( props );
	}
	
	/**
	 * Main method - parses the command line and runs the clone.
	 * 
	 * @param args command line parameters
	 */
	public static void main( String[] args ) {
		// The constructor has already parsed the arguments and may already have exited the process
		// on bad input.
		ChangeRepoID mig = new ChangeRepoID( args );
		try {
			mig.run();
		} catch( Exception exc ) {
			exc.printStackTrace();
		}
	}
	
    /**
     * Name of the system property, e.g. -Doptions.default=clone.properties, that points at a
     * defaults file.
     */
    public static final String DEFAULT_OPTIONS = "options.default";

    /**
     * Defaults from the file named by the options.default system property are applied first, so
     * command-line flags override them. A flag missing its value, or a non-numeric number, prints
     * usage and ends the process with status 1.
     */
    private void parseParameters( String[] args ) {
    	// Check for default options
    	String propsFile = System.getProperty(DEFAULT_OPTIONS);
    	// The Properties overload always sets all ten connection and prefix fields, so any of
    	// those keys missing from the file leaves its field null until a flag sets it.
    	if( propsFile != null ) {
    		Properties defaults = PropertyUtility.readFromFile(propsFile);
    		parseParameters(defaults);    		
    	}
    	
    	try {
        // A flag that takes a value moves ix past that value. If the flag is the last argument,
        // args[ix] throws ArrayIndexOutOfBoundsException, which the catch below handles like any
        // other error.
        for( int ix=0;ix<args.length;ix++ ) {
            if( args[ix].equals("-sd") || args[ix].equals("--source-driver") ) {
                ix++;
                setSourceJdbcDriver( args[ix] );
            } else if(  args[ix].equals("-sc") || args[ix].equals("--source-connection")   ) {
                ix++;
                setSourceJdbcConnection(  args[ix]   );
            } else if(  args[ix].equals("-su") || args[ix].equals("--source-user")   ) {
                ix++;
                setSourceJdbcUsername( args[ix] );
            } else if(  args[ix].equals("-sp") || args[ix].equals("--source-password")   ) {
                ix++;
                setSourceJdbcPassword( args[ix] );
            } else if(  args[ix].equals("-td") || args[ix].equals("--target-driver")   ) {
                ix++;
                setTargetJdbcDriver( args[ix] );
            } else if(  args[ix].equals("-tc") || args[ix].equals("--target-connection")   ) {
                ix++;
                setTargetJdbcConnection( args[ix] );
            } else if(  args[ix].equals("-tu") || args[ix].equals("--target-user")   ) {
                ix++;
                setTargetJdbcUsername( args[ix] );
            } else if(  args[ix].equals("-tp") || args[ix].equals("--target-password")   ) {
                ix++;
                setTargetJdbcPassword( args[ix] );
            } else if(  args[ix].equals("-ttp") || args[ix].equals("--target-table-prefix")   ) {
                ix++;
                setTargetPrefix( args[ix] );
            } else if(  args[ix].equals("-stp") || args[ix].equals("--source-table-prefix")   ) {
                ix++;
                setSourcePrefix( args[ix] );
            } else if(  args[ix].equals("-iv") || args[ix].equals("--invalidate-views")   ) {
                // Switch flags take no value, so ix is not advanced for them.
                setInvalidateViews( true );
            } else if(  args[ix].equals("-to") || args[ix].equals("--test-only")   ) {
            	setTestOnly(true);
            } else if(  args[ix].equals("-nb") || args[ix].equals("--no-batch")   ) {
            	setNoBatch(true);
            } else if( args[ix].equals("-ig")|| args[ix].equals("--ignore-list")) {
            	ix++;
            	setIgnoreList(args[ix]);
            } else if( args[ix].equals("-co")|| args[ix].equals("--copy-list")) {
            	ix++;
            	setCopyList(args[ix]);
            } else if( args[ix].equals("-de")|| args[ix].equals("--default-list")) {
            	ix++;
            	setDefaultList(args[ix]);
            } else if( args[ix].equals("-bl")|| args[ix].equals("--batch-limit")) {
            	ix++;
            	// Integer.parseInt throws NumberFormatException on text such as "10k", and the
            	// catch below handles that exception.
            	setBatchLimit( Integer.parseInt(args[ix]) );
            } else if( args[ix].equals("-cl")|| args[ix].equals("--commit-limit")) {
            	ix++;
            	setCommitLimit( Integer.parseInt(args[ix]) );
            } else if( args[ix].equals("-th")|| args[ix].equals("--thread-count")) {
            	ix++;
            	setThreadCount( Integer.parseInt(args[ix]) );
            } else if( args[ix].equals("-rf")|| args[ix].equals("--report-file")) {
            	ix++;
            	setReportFilename( args[ix] );
            } else if( args[ix].equals("-st")|| args[ix].equals("--segment-tables")) {
                ix++;
                setSegmentList( args[ix] );
            } else if(  args[ix].equals("-h") || args[ix].equals("--help")   ) {
            	// Help stops parsing at once, so later flags are ignored. The process keeps
            	// running, and run then validates whatever values were set.
            	printUsage();
            	return;            	
            } else {
                // An unknown flag is thrown into the same catch, so it also prints usage and exits
                // with status 1.
                throw new Exception( "Invalid parameter: " + args[ix] );
            }
        }
    	} catch( Exception exc ) {
    		System.err.println("ERROR: Invalid parameters: " + exc.getMessage());
    		printUsage();
    		// Exiting here means main never reaches run when the arguments are invalid.
    		System.exit(1);
    	}

    }

    /**
     * The ten connection and prefix keys are copied even when absent, so a second call replaces
     * earlier values with null. The other options change only when their key is present.
     */
    public void parseParameters(Properties props) { 
	        setSourceJdbcDriver(props.getProperty("source-driver"));
	        setSourceJdbcConnection(props.getProperty("source-connection"));
	        setSourceJdbcUsername(props.getProperty("source-user"));
	        setSourceJdbcPassword(props.getProperty("source-password"));
	        setTargetJdbcDriver(props.getProperty("target-driver"));
	        setTargetJdbcConnection(props.getProperty("target-connection"));
	        setTargetJdbcUsername(props.getProperty("target-user"));
	        setTargetJdbcPassword(props.getProperty("target-password"));
	        setSourcePrefix(props.getProperty("source-table-prefix"));
	        setTargetPrefix(props.getProperty("target-table-prefix"));
	        if (props.containsKey("test-only")) {
	        	// Boolean.parseBoolean returns true only for "true" in any letter case; any other
	        	// text sets false.
	        	setTestOnly(Boolean.parseBoolean(props.getProperty("test-only")));
	        }
	        if (props.containsKey("invalidate-views")) {
	        	setInvalidateViews(Boolean.parseBoolean(props.getProperty("invalidate-views")));
	        }
	        if (props.containsKey("no-batch")) {
	        	setNoBatch(Boolean.parseBoolean(props.getProperty("no-batch")));
	        }
	        if (props.containsKey("batch-limit")) {
	        	// A non-numeric value throws NumberFormatException to the caller. When the
	        	// defaults file is read from the command-line parser, this call runs before its
	        	// try block, so the exception leaves the constructor instead of printing usage.
	        	setBatchLimit(Integer.parseInt(props.getProperty("batch-limit")));
	        }
	        if (props.containsKey("commit-limit")) {
	        	setCommitLimit(Integer.parseInt(props.getProperty("commit-limit")));
	        }
	        if (props.containsKey("thread-count")) {
	        	setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
	        }
	        if (props.containsKey("ignore-list")) {
	        	setIgnoreList(props.getProperty("ignore-list"));
	        }
	        if (props.containsKey("segment-tables")) {
                setSegmentList( props.getProperty("segment-tables") );
            }

	        if (props.containsKey("copy-list")) {
	        	setCopyList(props.getProperty("copy-list"));
	        }
	        if (props.containsKey("default-list")) {
	        	setDefaultList(props.getProperty("default-list"));
	        }
	    }

	    private void printUsage() {
        System.err.println("Cloner Parameters (version: " + _version + ")");
        System.err.println("-sd (--source-driver) <driver class>       [MANDATORY] : Source JDBC driver to use for connection");
        System.err.println("-sc (--source-connection) <connect string> [MANDATORY] : Source JDBC connection string");
        System.err.println("-su (--source-user)                        [MANDATORY] : Source JDBC username");
        System.err.println("-sp (--source-password)                    [MANDATORY] : Source JDBC password");
        System.err.println("-stp (--source-table-prefix)               [MANDATORY] : Source table prefix");
        System.err.println("-td (--target-driver) <driver class>       [MANDATORY] : Target JDBC driver to use for connection");
        System.err.println("-tc (--target-connection) <connect string> [MANDATORY] : Target JDBC connection string");
        System.err.println("-tu (--target-user)                        [MANDATORY] : Target JDBC username");
        System.err.println("-tp (--target-password)                    [MANDATORY] : Target JDBC password");
        System.err.println("-ttp (--target-table-prefix)               [MANDATORY] : Target table prefix");
        System.err.println("-cv (--create-vstamp)                      [OPTIONAL]  : Create the entry in the vstamp table needed by SQL Server");
        System.err.println("-iv (--invalidate-views)                   [OPTIONAL]  : Invalidate views in target");
        System.err.println("-tm (--table-map) <filename>               [MANDATORY] : Read the aspect table map from a file, or write it to this file");
        System.err.println("-xa (--exclude-audit)                      [OPTIONAL]  : Exclude dm_audit* tables from the cloning process");
        System.err.println("-ao (--audit-only)                         [OPTIONAL]  : Clone only the dm_audit* tables");
        System.err.println("-io (--index-only)                         [OPTIONAL]  : Only realign the indexes in the target database");
        System.err.println("-si (--skip-indexes)                       [OPTIONAL]  : Skip index realignment in the target database");
        System.err.println("-aw (--audit-where-clause) <clause>        [OPTIONAL]  : Where clause applied to migration of dm_audit* tables");
        System.err.println("-bl (--batch-limit) <rows per batch>       [OPTIONAL]  : Number of rows in a batch, default 10000");
        System.err.println("-cl (--commit-limit) <batches per commit>  [OPTIONAL]  : Number of batches before a commmit, default 10000");
        System.err.println("-th (--thread-count) <number of threads>   [OPTIONAL}  : Number of threads to use (default = 10)");
        System.err.println("-rck (--reset-crypto-key)                  [OPTIONAL]  : Reset crypto keys (use if aek.key changed)");
        System.err.println("-ig (--ignore-list)  <list of tables>      [OPTIONAL]  : List of tables to ignore during cloning");
        System.err.println("-co (--copy-list)  <list of tables>        [OPTIONAL]  : List of tables to clone, ignore everything else!!");
        System.err.println("-tdo (--truncate-dmi-object)               [OPTIONAL]  : Truncate the dmi_object table");
        System.err.println("-to (--test-only)                          [OPTIONAL]  : Run DB connection and basic clone tests ONLY");
        System.err.println("-st (--segment-tables)  <list of tables>   [OPTIONAL]  : List of tables to split into multiple tasks during cloning");
        System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
    }

	/**
	 * Checks every mandatory value instead of stopping at the first gap, so one run reports all
	 * missing settings. It returns false if any is null; an empty string counts as provided.
	 */
	public boolean validate() {
		boolean ret=true;
        if( getTargetJdbcDriver() == null ) {
            System.err.println("Target JDBC driver name must be provided!" );
            ret=false;
        }
        if( getTargetJdbcConnection() == null ) {
            System.err.println("Target JDBC connection string must be provided!" );
            ret=false;
        }
        if( getTargetJdbcUsername() == null ) {
            System.err.println("Target JDBC username must be provided!" );
            ret=false;
        }
        if( getTargetJdbcPassword() == null ) {
            System.err.println("Target JDBC password must be provided!" );
            ret=false;
        }
        if( getSourceJdbcDriver() == null ) {
            System.err.println("Source JDBC driver name must be provided!" );
            ret=false;
        }
        if( getSourceJdbcConnection() == null ) {
            System.err.println("Source JDBC connection string must be provided!" );
            ret=false;
        }
        if( getSourceJdbcUsername() == null ) {
            System.err.println("Source JDBC username must be provided!" );
            ret=false;
        }
        if( getSourceJdbcPassword() == null ) {
            System.err.println("Source JDBC password must be provided!" );
            ret=false;
        }
        if( getTargetPrefix() == null ) {
            System.err.println("Target prefix must be provided!" );
            ret=false;
        }
        if( getSourcePrefix() == null ) {
            System.err.println("Source prefix must be provided!" );
            ret=false;
        }
        return ret;
	}
	
	/**
	 * Errors are logged and both connections closed rather than rethrown, so a caller cannot tell
	 * failure from success by an exception.
	 */
	public void run() {
		// Missing settings print usage and return before any connection is opened.
		if( !validate() ) {
			printUsage();
			return;
		}
		
		
		try {
		    long overallStart = System.currentTimeMillis();
			lgr.info("Cloner Version: " + _version );
			if (isTestOnly()) {
				lgr.info("##### TEST ONLY #####");
			}
			// connect turns autocommit off, so any write made through these connections needs an
			// explicit commit.
			_src = connect(getSourceJdbcDriver(),getSourceJdbcConnection(),getSourceJdbcUsername(),getSourceJdbcPassword());
			_trg = connect(getTargetJdbcDriver(),getTargetJdbcConnection(),getTargetJdbcUsername(),getTargetJdbcPassword());

			_targetPrefix = getTargetPrefix();
			_sourcePrefix = getSourcePrefix();
			
			
			_tableMap = new TableMap();
			
            boolean bContinue = true;
                        
            if( bContinue ) {
            	// Tables are discovered in the target schema, not the source, so a table that
            	// exists only in the source is not copied unless a copy list names it.
            	_dmd = _trg.getMetaData();
            	ArrayList<String> tableList = getTables();
            	// Test-only mode lists the tables and the columns of dm_sysobject_s in the source
            	// and copies nothing.
            	if (isTestOnly()) {
            		lgr.info("TEST: Table Count " + tableList.size() );
            		for( String thisTable: tableList ) {
            			lgr.info("TEST: Table: " + thisTable);            			
            		}
            		
            		ResultSet srcCols;           		
					// Oracle keeps unquoted names in upper case, so the user name used as schema
					// and the table name are upper-cased. SQL Server reads schema dbo, and
					// PostgreSQL reads the user's schema, both in lower case. Any other URL takes
					// the Oracle form.
					if( this.isSourceOracle()) {
	            		srcCols = _src.getMetaData().getColumns(null, getSourceJdbcUsername().toUpperCase(), "DM_SYSOBJECT_S", null);
	            	} else if( this.isSourceSQLServer()) {
	            		srcCols = _src.getMetaData().getColumns(null, "dbo", "dm_sysobject_s", null);            			            		
	            	} else if( this.isSourcePostgre()) {
	            		srcCols = _src.getMetaData().getColumns(null, getSourceJdbcUsername(), "dm_sysobject_s", null);            			            		
                    } else {
	            		srcCols = _src.getMetaData().getColumns(null, getSourceJdbcUsername().toUpperCase(), "DM_SYSOBJECT_S", null);
	            	}
					
					lgr.info("TEST: Columns for dm_sysobject_s:");
					while (srcCols.next()) {
						// Column 4 of the DatabaseMetaData.getColumns result is COLUMN_NAME.
						lgr.info("TEST: Column: " + srcCols.getString(4));
					}
					srcCols.close();
					
    				// Close our connection(s)
    				lgr.info("Disconnecting main DB connections...");
    	            try {
    	            	_src.close();
    	            } catch( Exception exc ) { }
    	            try {
    	            	_trg.close();
    	            } catch( Exception exc ) { }
					
            	} else {
                    
                    // Tasks beyond _threadCount wait in the pool's queue. A count of zero or less
                    // makes newFixedThreadPool throw IllegalArgumentException, which the outer
                    // catch logs.
                    ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
            		// Built from the stored settings only, so it does not depend on the
            		// connections that are closed next.
            		CloneEngineParameters params = getEngineParameters();
            		
            		// put the header line
            		Logger.getLogger("STATS").info("Time (ms),Table Name,Insert Count,Row Count,Truncated,Skipped");
            		
    				// Close our connection(s)
    				lgr.info("Disconnecting main DB connections...");
    	            // The main connections stay closed for the whole copy and are reopened once
    	            // all tasks have finished.
    	            try {
    	            	_src.close();
    	            } catch( Exception exc ) { }
    	            
    	            try {
    	            	_trg.close();
    	            } catch( Exception exc ) { }

					// Create the engine pool
					CloneEnginePool enginePool = new CloneEnginePool( params );

        		
        		// Start the threads to migrate the tables
        		for( String tableName: tableList ) {
       				if( lgr.isDebugEnabled() )
       					lgr.debug("sourceTableName=" + tableName );

                    // A table in the segment list becomes sixteen tasks, one per LIKE pattern. For
                    // example, pattern %a gives the clause WHERE r_object_id LIKE '%a'. The first
                    // of these tasks gets true in the argument where an unsegmented task passes
                    // true, the rest get false, and every segment task passes true as the last
                    // argument.
                    if (segmentListContains(tableName)) {
                        boolean bFirstSeg = true;
                        for (String segment:getSegmentListForTable(tableName)) {
                            // The pattern is placed into the SQL text as it stands; it always
                            // comes from the fixed list in getSegmentListForTable.
                            String segmentWhereClause = "WHERE r_object_id LIKE '" + segment + "'";
                            lgr.info("Submitting segmented task, where clause: " + segmentWhereClause );
                            threadPool.execute( new CloneExecutor(null,enginePool,params,getShortSourceTableName( tableName ),getShortTargetTableName(tableName),segmentWhereClause,null,false,bFirstSeg,true ) );
                            // Cleared after the first submit, so only one segment task per table
                            // receives true here.
                            bFirstSeg = false;
                        }
                    } else {
           			 	// An unsegmented table gets one task with an empty where clause.
           			 	threadPool.execute( new CloneExecutor(null,enginePool,params,getShortSourceTableName( tableName ),getShortTargetTableName(tableName),"",null,false,true,false ) );
                    }

       			}
       			// shutdown lets queued tasks finish but accepts no new ones. awaitTermination
       			// returns false on each 60-second timeout, so the loop logs pool and engine status
       			// until every task has ended.
       			threadPool.shutdown();
       			while( ! threadPool.awaitTermination(60, TimeUnit.SECONDS) ) {
       				lgr.info("Thread Pool Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount() );
       				printThreadStatusDetail(enginePool);
       			}
       			lgr.info("Thread Pool Final Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount() );
					
        		// Reopen our connections
				lgr.info("Reconnecting main DB connections...");
        		// Fresh connections serve the steps after the copy, because the earlier ones were
        		// closed before the tasks started.
        		_src = connect( getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword() );
        		_trg = connect( getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword() );

        		// Invalidate views in the target            				
                		if( isInvalidateViews() ) {
                			invalidateViews();          			
                		}
                		
                        // The report compares row counts, so it runs only after the thread pool
                        // has terminated.
                        createSummaryReport( tableList );
            	}
				
				long overallEnd = System.currentTimeMillis();
				// The time covers connection, copy, view invalidation and report, measured from
				// the start of the try block.
				lgr.info("Overall time: " + (overallEnd - overallStart) + "ms");
            }
            
            
            // Runs in both modes. In test-only mode the connections are already closed, and the
            // JDBC API makes close on a closed connection a no-op.
            try {
            	_src.close();
            } catch( Exception exc ) { }
            try {
            	_trg.close();
            } catch( Exception exc ) { }
            
		} catch( Exception e ) {
			// Catches failures in connect, metadata reads and pool creation, and an
			// InterruptedException from awaitTermination.
			lgr.error("Error running Clone: " + e.getMessage(),e);
			try {
				// The null checks cover a failure in the first connect, before a connection field
				// was assigned.
				if (_src != null) _src.close();
			} catch( Exception exc ) { }
			try {
				if (_trg != null) _trg.close();
			} catch( Exception exc ) { }
		}
	}

    // One segment per trailing hex digit of r_object_id
    private String[] getSegmentListForTable(String tableName) {
        // Every segmented table gets the same sixteen patterns, each matching one possible last
        // character of r_object_id.
        String[] segments = new String[] { "%0","%1","%2","%3","%4","%5","%6","%7","%8","%9","%a","%b","%c","%d","%e","%f" };
        return segments;
    }

    /**
     * Sets views_valid to 0 on every row of the target dm_type_s table, then commits because
     * autocommit is off. A failure is logged and not thrown.
     */
    private void invalidateViews() {
        try {
            Statement stmt = _trg.createStatement();
            // For example, target prefix tgt. with a non-Oracle target gives UPDATE tgt.dm_type_s
            // SET views_valid = 0.
            int iCount = stmt.executeUpdate("UPDATE " + getTargetTableName("dm_type_s") + " SET views_valid = 0" );
            lgr.info("Invalidated " + iCount + " views" );
            stmt.close();
            _trg.commit();
            
        } catch( Exception e ) {
            lgr.error("Error invalidating views: " + e.getMessage(),e );
        }
    }

	
	/**
	 * Builds the one settings object shared by every engine in the pool. The engine ID passed here
	 * is always 1.
	 */
	public CloneEngineParameters getEngineParameters() {
		CloneEngineParameters params = new CloneEngineParameters();
		params.setBatchesToCommit(getCommitLimit());
		params.setBatchLimit(getBatchLimit());
		params.setEngineID(1);
		params.setSourcePrefix(getSourcePrefix());
		params.setTargetPrefix(getTargetPrefix());
		params.setSourceJdbcConnection(getSourceJdbcConnection());
		params.setSourceJdbcDriver(getSourceJdbcDriver());
		params.setSourceJdbcPassword(getSourceJdbcPassword());
		params.setSourceJdbcUsername(getSourceJdbcUsername());
		params.setTargetJdbcConnection(getTargetJdbcConnection());
		params.setTargetJdbcDriver(getTargetJdbcDriver());
		params.setTargetJdbcPassword(getTargetJdbcPassword());
		params.setTargetJdbcUsername(getTargetJdbcUsername());
		params.setDefaultValues(defaultValues);
		params.setNoBatch(isNoBatch());
		// The ignore-type list is passed only when an ignore list was set. Otherwise the parameter
		// is left at whatever CloneEngineParameters starts with.
		if (hasIgnoreList())
			params.setIgnoreITypeList(this.ignoreITypeList);
		return params;
	}

	
	/**
	 * Logs one status line per engine, once per 60-second wait in run.
	 */
	private void printThreadStatusDetail(CloneEnginePool enginePool) {
		for( CloneEngine eng: enginePool.getEngines() ) {
			lgr.info("Engine: " + eng.getEngineID() + ": " + eng.getStatus() );
		}
	}


	
	/**
	 * Writes a fixed-width row for each table with its source and target counts, marking OK only
	 * when the two counts are equal, and ends with a pass total.
	 */
	private void createSummaryReport(ArrayList<String> tableList) {
			PrintWriter wr;
			// Standard output is wrapped here but never closed later; a file writer is closed at
			// the end.
			if (getReportFilename()==null) 
				wr = new PrintWriter(System.out);
			else {
				try {
					wr=new PrintWriter( new FileWriter(getReportFilename()) );
				} catch( IOException ioexc ) { 
					lgr.error("Error writing to report file: " + getReportFilename(), ioexc);	 
					return;
				}						
			}
		
		    wr.println("----------------------------");
            wr.println("EMA-Cloner V2 Summary Report");
    		wr.println("----------------------------");
    		wr.println("Version: " + _version );
    		wr.println("");
    		wr.println("-------------------------------------------------- -------- -------- ------------------");
    		wr.println("TABLE NAME                                          SOURCE   TARGET  STATUS");
    		wr.println("-------------------------------------------------- -------- -------- ------------------");
    		int passCount = 0;
    		
    		try {
    			// One statement per side is reused for every table. A new executeQuery on a
    			// statement closes that statement's previous result set under the JDBC API.
    			Statement srcStmt = _src.createStatement();
    			Statement trgStmt = _trg.createStatement();
    			for( String tableName: tableList ) {
                    // The source name is the source prefix followed by the table name, cased by
                    // getSourceTableName.
                    String sourceTableName = getSourceTableName(
    						tableName );
    				try {
    					ResultSet srcRs = srcStmt.executeQuery("SELECT COUNT(*) AS the_count FROM " + sourceTableName );
    					ResultSet trgRs = trgStmt.executeQuery("SELECT COUNT(*) AS the_count FROM " + getTargetTableName(tableName) );
	        			// -1 stays when a count query returns no row, so a missing count on one
	        			// side shows as a mismatch.
	        			long srcCount = -1L;
	        			long trgCount = -1L;
	        			if (srcRs.next()) {
	        				srcCount = srcRs.getLong("the_count");
	        			}
	        			srcRs.close();
	        			if (trgRs.next()) {
	        				trgCount = trgRs.getLong("the_count");
	        			}
	        			trgRs.close();
                                // The names match only when the source prefix is empty. For
                                // example, prefix src. and table DM_FOO give a row label of
                                // DM_FOO/src.dm_foo with a non-Oracle target.
                                if (tableName.equalsIgnoreCase(sourceTableName)) {
                                    // Padding with 50 spaces and cutting to 50 characters gives a
                                    // fixed-width column, so longer names are cut short.
                                    wr.print( ( tableName + "                                                  " ).substring(0,50 ) + " " + formatLong(srcCount) + " " + formatLong(trgCount) );
                                } else {
                                    wr.print( ( tableName + "/" + sourceTableName + "                                                  " ).substring(0,50 ) + " " + formatLong(srcCount) + " " + formatLong(trgCount) );
                                }
                                // The expected difference is zero, so a table passes only when its
                                // two counts are identical.
                                long thisDiff = trgCount - srcCount;
	        			long expDiff = 0L;
	        			
	        			if( thisDiff == expDiff ) {
	        				passCount++;
	        				wr.println(" OK");	        				
	        			} else {
	        				wr.println(" ***ERROR***");
	        			}	        			
    				} catch( Exception exc ) {
    					lgr.error("Error checking table: " + exc.getMessage(), exc);
    					// Rolling back ends the source transaction that the failed query ran in,
    					// before the next table is queried.
    					_src.rollback();
    					wr.println("***ERROR checking table: " + tableName);
    					wr.println("Exception: " + exc.getMessage());
    				}
    			}
    			wr.println("");
    			wr.println("----------------------------");
    			wr.println("Table Count: " + tableList.size() );
    			wr.println("Tables passed: " + passCount );
    			// A table whose check threw counts as not passed, so any such error produces the
    			// error banner.
    			if( passCount == tableList.size() ) {
        			wr.println("ALL TABLES CLONED OK");
    			} else {
        			wr.println("***ERRORS*** PLEASE CHECK LOG FILE OUTPUTS");    				
    			}
    			wr.println("----------------------------");
    			wr.flush();
    		} catch( Exception exc ) {
    			lgr.info("Error creating report: " + exc.getMessage(),exc);
    		}
    		// Only a file writer is closed, because closing the System.out wrapper would close
    		// standard output.
    		if (getReportFilename()!=null) {
    			wr.close();
    		}
    		

		
	}
	
	
	/**
	 * Right-aligns a number in 8 characters: 1234 gives "    1234" and -1 gives "      -1". With
	 * more than 8 characters, e.g. 123456789, tmp exceeds 16 characters and the bare number is
	 * returned, which widens the column.
	 */
	private String formatLong( long lng ) {
		String tmp = "        " + lng;
		if( tmp.length() > 16 ) {
			return lng+"";
		} else {
			return tmp.substring(tmp.length()-8);
		}
	}
	

	
	/**
	 * Loads the driver class, opens the connection and turns autocommit off, so every caller must
	 * commit its own writes.
	 */
	private Connection connect(String driver,String connStr,String user,String password) 
			throws Exception {
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(connStr, user, password);
        conn.setAutoCommit( false );
        return conn;
	}
	
	private ArrayList<String> getTables() throws Exception {
		ArrayList<String> tablelist = new ArrayList<String>();
		
		// A copy list replaces discovery: its names are used exactly as given, with no type, index
		// or ignore-list filtering.
		if (hasCopyList()) {
			// Use custom list only, ignore everything else
			for (String tableName:getCopyList()) {
				tablelist.add(tableName);
			}
		} else {
			String[] typeList = {"TABLE"};
            ResultSet rsTables;
            // SQL Server is searched in the catalog named by the cleaned target prefix under
            // schema dbo. PostgreSQL is searched in the schema named by the cleaned prefix. Oracle
            // and any other URL are searched in the upper-cased target user's schema.
            if( this.isTargetSQLServer()) {
                rsTables = _dmd.getTables(cleanTargetPrefix(),"dbo",null,typeList);
            } else if( this.isTargetOracle() ) {
                rsTables = _dmd.getTables(null,getTargetJdbcUsername().toUpperCase(),null,typeList);
            } else if( this.isTargetPostgre() ) {
                rsTables = _dmd.getTables(null,cleanTargetPrefix(), null, typeList);
            } else {
                rsTables = _dmd.getTables(null,getTargetJdbcUsername().toUpperCase(),null,typeList);                
            }

			// Names starting with dm_type, dmi_type_info or dmi_index, in any letter case, are
			// dropped silently. A match in the ignore list is logged before it is skipped.
			while (rsTables.next()) {
				// Column 3 of the DatabaseMetaData.getTables result is TABLE_NAME.
				String tableName = rsTables.getString(3);
				
				// Type and index tables are not cloned
				if (tableName.toLowerCase().startsWith("dm_type")||tableName.toLowerCase().startsWith("dmi_type_info")
				|| tableName.toLowerCase().startsWith("dmi_index")) {
					// skip
				} else if (ignoreListContains(tableName)) {
					lgr.info(tableName + " is in the ignore list, skipping");
				} else {	
					tablelist.add(tableName);
				}
			}			
			rsTables.close();
		}
		return tablelist;
		
	}
	
	/**
	 * Strips a trailing ".dbo." or ".", so "repo.dbo." and "repo." both give "repo", and "repo" is
	 * returned unchanged. _targetPrefix must be non-null, or this throws NullPointerException.
	 */
	private String cleanTargetPrefix() {
		if (_targetPrefix.endsWith(".dbo."))
			return _targetPrefix.substring(0,_targetPrefix.length()-5);
		else if (_targetPrefix.endsWith("."))
			return _targetPrefix.substring(0,_targetPrefix.length()-1);
		return _targetPrefix;
	}
	
	// GETTERS AND SETTERS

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
	
		/**
		 * @return the _sourceJdbcDriver
		 */
		public String getSourceJdbcDriver() {
			return _sourceJdbcDriver;
		}

		/**
		 * @param _sourceJdbcDriver the _sourceJdbcDriver to set
		 */
		public void setSourceJdbcDriver(String _sourceJdbcDriver) {
			this._sourceJdbcDriver = _sourceJdbcDriver;
		}

		/**
		 * @return the _sourceJdbcConnection
		 */
		public String getSourceJdbcConnection() {
			return _sourceJdbcConnection;
		}

		/**
		 * @param _sourceJdbcConnection the _sourceJdbcConnection to set
		 */
		public void setSourceJdbcConnection(String _sourceJdbcConnection) {
			this._sourceJdbcConnection = _sourceJdbcConnection;
		}

		/**
		 * @return the _sourceJdbcUsername
		 */
		public String getSourceJdbcUsername() {
			return _sourceJdbcUsername;
		}

		/**
		 * @param _sourceJdbcUsername the _sourceJdbcUsername to set
		 */
		public void setSourceJdbcUsername(String _sourceJdbcUsername) {
			this._sourceJdbcUsername = _sourceJdbcUsername;
		}

		/**
		 * @return the _sourceJdbcPassword
		 */
		public String getSourceJdbcPassword() {
			return _sourceJdbcPassword;
		}

		/**
		 * @param _sourceJdbcPassword the _sourceJdbcPassword to set
		 */
		public void setSourceJdbcPassword(String _sourceJdbcPassword) {
			this._sourceJdbcPassword = _sourceJdbcPassword;
		}

		/**
		 * @return the _targetJdbcDriver
		 */
		public String getTargetJdbcDriver() {
			return _targetJdbcDriver;
		}

		/**
		 * @param _targetJdbcDriver the _targetJdbcDriver to set
		 */
		public void setTargetJdbcDriver(String _targetJdbcDriver) {
			this._targetJdbcDriver = _targetJdbcDriver;
		}

		/**
		 * @return the _targetJdbcConnection
		 */
		public String getTargetJdbcConnection() {
			return _targetJdbcConnection;
		}

		/**
		 * @param _targetJdbcConnection the _targetJdbcConnection to set
		 */
		public void setTargetJdbcConnection(String _targetJdbcConnection) {
			this._targetJdbcConnection = _targetJdbcConnection;
		}
		
		/**
		 * Are we cloning from a SQL server database?
		 */
		public boolean isSourceSQLServer() {
			// The database type is chosen by the JDBC URL prefix, ignoring case. A null connection
			// string throws NullPointerException here and in the other type checks.
			return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
		}
		
		/**
		 * Are we cloning from an Oracle database?
		 */
		public boolean isSourceOracle() {
			return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
		}
		
		/**
		 * Are we cloning to a SQL server database?
		 */
		public boolean isTargetSQLServer() {
			return _targetJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
		}
		
		/**
		 * Are we cloning to an Oracle database?
		 */
		public boolean isTargetOracle() {
			return _targetJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
		}
		
		public boolean isTargetPostgre() {
		    return _targetJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
        }
        
        public boolean isSourcePostgre() {
            return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
        }
		
		/**
		 * Get the target table name correctly handling Oracle being capitalized and SQL Server not
		 * 
		 * @param name base name of table
		 * @return capitalized or not as required and with the prefix appended
		 */
		public String getTargetTableName(String name) {
			// The prefix keeps its own case and only the name is recased: prefix tgt. and name
			// Dm_Foo give tgt.DM_FOO for Oracle and tgt.dm_foo otherwise.
			if (isTargetOracle()) 
				return this._targetPrefix+name.toUpperCase();
			return this._targetPrefix+name.toLowerCase();
		}
		
		/**
		 * Get the source table name correctly handling Oracle being capitalized and SQL Server not
		 * 
		 * @param name base name of table
		 * @return capitalized or not as required and with the prefix appended
		 */
		public String getSourceTableName(String name) {
		    // For example, prefix src. and name DM_Foo give src.dm_foo when the target is not
		    // Oracle; the prefix is never recased.
		    if (isTargetOracle()) 
		        return this._sourcePrefix+name.toUpperCase();
		    return this._sourcePrefix+name.toLowerCase();
		}
		
		/**
		 * Get the target table name correctly handling Oracle being capitalized and SQL Server not
		 * 
		 * @param name base name of table
		 * @return capitalized or not as required, without a prefix
		 */
		public String getShortTargetTableName(String name) {
			// Used when submitting tasks, which receive the table name without a prefix; the
			// prefixes travel in CloneEngineParameters.
			if (isTargetOracle()) 
				return name.toUpperCase();
			return name.toLowerCase();
		}
		
		/**
		 * Get the source table name correctly handling Oracle being capitalized and SQL Server not
		 * 
		 * @param name base name of table
		 * @return capitalized or not as required, without a prefix
		 */
		public String getShortSourceTableName(String name) {
			if (isTargetOracle()) 
				return name.toUpperCase();
			return name.toLowerCase();
		}
		

		/**
		 * @return the _targetJdbcUsername
		 */
		public String getTargetJdbcUsername() {
			return _targetJdbcUsername;
		}

		/**
		 * @param _targetJdbcUsername the _targetJdbcUsername to set
		 */
		public void setTargetJdbcUsername(String _targetJdbcUsername) {
			this._targetJdbcUsername = _targetJdbcUsername;
		}

		/**
		 * @return the _targetJdbcPassword
		 */
		public String getTargetJdbcPassword() {
			return _targetJdbcPassword;
		}

		/**
		 * @param _targetJdbcPassword the _targetJdbcPassword to set
		 */
		public void setTargetJdbcPassword(String _targetJdbcPassword) {
			this._targetJdbcPassword = _targetJdbcPassword;
		}

		/**
		 * @return the _bInvalidateViews
		 */
		public boolean isInvalidateViews() {
			return _bInvalidateViews;
		}

		/**
		 * @param bInvalidateViews the _bInvalidateViews to set
		 */
		public void setInvalidateViews(boolean bInvalidateViews) {
			this._bInvalidateViews = bInvalidateViews;
		}
		
		public boolean isTestOnly() {
			return _bTestOnly;
		}
		
		public void setTestOnly(boolean bTestOnly) {
			this._bTestOnly = bTestOnly;
		}

		/**
		 * @return the _batchLimit
		 */
		public int getBatchLimit() {
			return _batchLimit;
		}

		/**
		 * @param batchLimit the _batchLimit to set
		 */
		public void setBatchLimit(int batchLimit) {
			this._batchLimit = batchLimit;
		}

		/**
		 * @return the _batchesToCommit
		 */
		public int getCommitLimit() {
			return _batchesToCommit;
		}

		/**
		 * @param commitLimit the _batchesToCommit to set
		 */
		public void setCommitLimit(int commitLimit) {
			this._batchesToCommit = commitLimit;
		}

		/**
		 * The value is not range-checked and becomes the fixed pool size in run.
		 */
		public int getThreadCount() {
			return _threadCount;
		}

		public void setThreadCount(int threadCount) {
			this._threadCount = threadCount;
		}
				
		public boolean isNoBatch() {
			return _bNoBatch;
		}

		public void setNoBatch(boolean bNoBatch) {
			this._bNoBatch = bNoBatch;
		}

		public void setIgnoreList(String list) {
            // Splits on commas only and keeps spaces, so "a, b" yields "a" and " b". The entry "
            // b" then never matches in ignoreListContains, because the comparison is exact apart
            // from letter case.
            setIgnoreList( list.split(",") );
		}
		
        public void setIgnoreList( String[] list ) {
            this.ignoreList = list;
            this.ignoreITypeList = new String[list.length];
        }
		
		public String[] getIgnoreList() {
			return this.ignoreList;
		}
		
		public boolean hasIgnoreList() {
			return (this.ignoreList != null);
		}
		
		/**
		 * A case-insensitive exact match; returns false when no ignore list was set.
		 */
		public boolean ignoreListContains( String item ) {
			if (ignoreList != null) {
				for( String thisItem: ignoreList ) {
					if (thisItem.equalsIgnoreCase(item))
						return true;
				}
			}
			return false;
		}
		
		public void setSegmentList(String list) {
            // Splits on commas the same way as the ignore list, so spaces around names stop them
            // from matching in segmentListContains.
            setSegmentList( list.split(",") );
		}
		
        public void setSegmentList( String[] list ) {
            this.segmentList = list;
            this.ignoreITypeList = new String[list.length];
        }
		
		public String[] getSegmentList() {
			return this.segmentList;
		}
		
		public boolean hasSegmentList() {
			return (this.segmentList != null);
		}
		
		/**
		 * A case-insensitive exact match against the table name reported by metadata or the copy
		 * list.
		 */
		public boolean segmentListContains( String item ) {
			if (segmentList != null) {
				for( String thisItem: segmentList ) {
					if (thisItem.equalsIgnoreCase(item))
						return true;
				}
			}
			return false;
		}
		
		public void setDefaultList(String fileName) {
			// Replaced before loading, so a file that fails to load leaves an empty set of
			// defaults instead of the previous one. The error is only logged.
			defaultValues = new Properties();
			try {
                PropertyUtility.loadFrom(defaultValues, fileName );
            } catch( Exception exc ) {
                lgr.error("Error reading default values list: '" + fileName + "': " + exc.getMessage(),exc);
            }
		}
		
		public boolean hasDefaultList() {
			return (this.defaultValues != null);
		}

		
		public void setCopyList(String list) {
            // Splits on commas like the other lists. getTables then uses each piece verbatim as a
            // table name, including any surrounding spaces.
            copyList = list.split(",");
		}
		
        public void setCopyList( String[] list ) {
            this.copyList = list;
        }
		
		public String[] getCopyList() {
			return this.copyList;
		}
		
		public boolean hasCopyList() {
			return (this.copyList !=null);
		}
		
		/**
		 * A case-insensitive exact match against the copy list; returns false when none is set.
		 */
		public boolean copyListContains( String item ) {
			if (copyList != null) {
				for( String thisItem: copyList ) {
					if (thisItem.equalsIgnoreCase(item))
						return true;
				}
			}
			return false;
		}

		/**
		 * @return the reportFilename
		 */
		public String getReportFilename() {
			return reportFilename;
		}

		/**
		 * @param reportFilename the reportFilename to set
		 */
		public void setReportFilename(String reportFilename) {
			this.reportFilename = reportFilename;
		}

	
}
