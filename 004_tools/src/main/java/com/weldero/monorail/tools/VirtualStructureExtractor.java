/*
 * Copies rows from two relational tables, dmr_containment_sp and dm_assembly_sp, into a Mongo
 * database, choosing the rows with SQL WHERE clauses that the user supplies. Settings come from
 * command-line flags or a Properties object and are stored in fields through the setters.
 * validate() checks them, and run() uses them. run() empties the target database and creates a
 * shared "load" collection. For each configured clause it then indexes a collection named after
 * the table and passes the query, the one JDBC statement and the load collection to
 * DBtoMongoUtils.loadTableIntoMongoWithLoad.
 */
package com.weldero.monorail.tools;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.mongo.DBtoMongoUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * VirtualStructureExtractor extracts Assembly and/or Containment information from
 * an RDBMS and stores the information in a very simple format into a Mongo DB.
 */
public class VirtualStructureExtractor {

	/**
	 * Every String setting stays null until set, and validate() treats null as "not provided".
	 */
	String _mongoHost;
	// -1 marks a port that was not provided
	int _mongoPort = -1;
	String _mongoDB;
	String _mongoUsername;
	String _mongoPassword;
	String _sourceJdbcDriver;
	String _sourceJdbcConnection;
	String _sourceJdbcUsername;
	String _sourceJdbcPassword;
	String _containmentWhereClause;
	String _assemblyWhereClause;
	
	/**
	 * Leaves every setting unset, so the caller must use the setters before run(); otherwise
	 * validate() fails.
	 */
	public VirtualStructureExtractor() {
	}
	
	public VirtualStructureExtractor(String[] args) {
		parseParameters(args);
	}
	
	public VirtualStructureExtractor(Properties props) {
		parseParameters(props);
	}
	
	/** Program entry point */
	public static void main(String[] args) {
		// Help exits with status 0 and a parse error with status 1. validate() then reports any
		// mandatory parameters still missing and prints usage again.
		VirtualStructureExtractor ext = new VirtualStructureExtractor(args);
		ext.run();
	}
	
	/** Extract parameters from the command line arguments */
	public void parseParameters(String[] args) {
		try {
			// Each recognised flag reads its value through ++ix, so for ["-mp","27017"] the value
			// is args[1] and the loop resumes at index 2. A flag given as the last argument
			// overruns the array and lands in the catch below. Unrecognised arguments are skipped
			// without comment.
			for (int ix = 0; ix < args.length; ix++) {
				if      (args[ix].equals("-sd") || args[ix].equals("--source-driver")) 			setSourceJdbcDriver(args[++ix]);
				else if (args[ix].equals("-sc") || args[ix].equals("--source-connection")) 		setSourceJdbcConnection(args[++ix]);
				else if (args[ix].equals("-su") || args[ix].equals("--source-user")) 			setSourceJdbcUsername(args[++ix]);
				else if (args[ix].equals("-sp") || args[ix].equals("--source-password")) 		setSourceJdbcPassword(args[++ix]);
				else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) 			setMongoHost(args[++ix]);
				else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) 			setMongoPort(Integer.parseInt(args[++ix]));
				else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) 				setMongoDB(args[++ix]);
				else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) 				setMongoUsername(args[++ix]);
				else if (args[ix].equals("-mpw") || args[ix].equals("-mpa") || args[ix].equals("--mongo-password")) 				setMongoPassword(args[++ix]);
				else if (args[ix].equals("-cwc") || args[ix].equals("--containment-where-clause"))	setContainmentWhereClause(args[++ix]);
				else if (args[ix].equals("-awc") || args[ix].equals("--assembly-where-clause")) 	setAssemblyWhereClause(args[++ix]);
				else if (args[ix].equals("-h") || args[ix].equals("--help")) 						{ printUsage(); System.exit(0); }
			}
		}
		catch (Exception exc) {
			// The first failure, such as a non-numeric port, ends the process with status 1.
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}
	
	/** Extract parameters from the Java Properties object */
	public void parseParameters(Properties props) {

		// Property keys are the long flag names without dashes. Mandatory keys are read
		// unconditionally, so a missing one sets null, which validate() reports later.
		setSourceJdbcDriver(props.getProperty("source-driver"));
		setSourceJdbcConnection(props.getProperty("source-connection"));
		setSourceJdbcUsername(props.getProperty("source-user"));
		setSourceJdbcPassword(props.getProperty("source-password"));
		setMongoHost(props.getProperty("mongo-host"));
		// A missing or non-numeric mongo-port makes Integer.parseInt throw NumberFormatException.
		// Unlike the array form, nothing here catches it.
		setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
		setMongoDB(props.getProperty("mongo-db"));
		// The optional keys are guarded by containsKey, so a value already set through a setter is
		// not replaced with null.
		if (props.containsKey("assembly-where-clause")) setAssemblyWhereClause(props.getProperty("assembly-where-clause"));
		if (props.containsKey("containment-where-clause")) setContainmentWhereClause(props.getProperty("containment-where-clause"));		
		if (props.containsKey("mongo-user")) setMongoUsername(props.getProperty("mongo-user"));		
		if (props.containsKey("mongo-password")) setMongoPassword(props.getProperty("mongo-password"));		
	}

	/** Print usage text */
	public void printUsage() {
		
		System.err.println("Virtual Structure Extractor Parameters:");
		System.err.println("-sd (--source-driver) <driver class>            [MANDATORY] : Source JDBC driver to use for connection");
		System.err.println("-sc (--source-connection) <connect string>      [MANDATORY] : Source JDBC connection string");
		System.err.println("-su (--source-user)                             [MANDATORY] : Source JDBC username");
		System.err.println("-sp (--source-password)                         [MANDATORY] : Source JDBC password");
		System.err.println("-mh (--mongo-host)                              [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port)                              [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db)                                [MANDATORY] : Mongo DB Database name");
		System.err.println("-cwc (--containment-where-clause) <SQL clause>  [OPTIONAL]  : SQL where clause identifying containtment objects to extract");
		System.err.println("-awc (--assembly-where-clause) <SQL clause>     [OPTIONAL]  : SQL where clause identifying assembly objects to extract");
		System.err.println("-h (--help)                                     [OPTIONAL]  : Show this text");
	}
	
	/** Validate that all parameters are provided correctly */
	public boolean validate() {
		
		// Every check runs even after one fails, so the user sees all missing parameters in one
		// pass.
		boolean ret = true;
		
		if (getMongoHost() == null) { System.err.println("Mongo DB Hostname must be provided!");  ret = false; }
		if (getMongoPort() == -1)   { System.err.println("Mongo DB Port number must be provided!"); ret = false; }
		if (getMongoDB() == null)   { System.err.println("Mongo DB database name must be provided!"); ret = false; }
		
		if (getSourceJdbcDriver() == null)      { System.err.println("Source JDBC driver name must be provided!"); ret = false; }
		if (getSourceJdbcConnection() == null)  { System.err.println("Source JDBC connection string must be provided!"); ret = false; }
		if (getSourceJdbcUsername() == null)    { System.err.println("Source JDBC username must be provided!"); ret = false; }
		if (getSourceJdbcPassword() == null)    { System.err.println("Source JDBC password must be provided!"); ret = false; }
		// run() calls toCharArray() on the password whenever a username is set, so the two must be
		// given together.
		if (getMongoUsername() != null && getMongoPassword() == null) { System.err.println("Mongo DB password must be provided with a Mongo DB username!"); ret = false; }
		// At least one clause is required; without one, run() would only drop the database.
		if (getAssemblyWhereClause() == null && getContainmentWhereClause() == null)    { System.err.println("Please specify a Containment and/or Assembly where clause!"); ret = false; }
		
		return ret;
	}
	
	/** Run the actual extraction process */
	public void run() {
		
		// Validation happens before any connection is opened, so bad settings never drop the Mongo
		// database.
		if (!validate()) {
			printUsage();
			return;
		}

		try {				
			
			// Setup Mongo connection
			Mongo m = null;       
			
			// The connection and statement are declared before the inner try, with m, so the
			// finally block can close whichever ones were opened.
			Connection conn = null;
			Statement stmt = null;
			try {
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
			if (_mongoUsername != null)
			{
				// The credential is always checked against the "admin" database, whatever the
				// target database is.
				MongoCredential credential = MongoCredential.createCredential(_mongoUsername,"admin", _mongoPassword.toCharArray());
				m = new MongoClient(mServer, Arrays.asList(credential));				
			}
			else
				m = new MongoClient(mServer);
			
			// Every run drops the named database first, so a rerun replaces the earlier extraction
			// rather than adding to it.
			DB db = m.getDB(_mongoDB);
			// Delete DB if it exists
			db.dropDatabase();
			// The load collection is created after the drop and indexed on objId; both table loads
			// write into it.
			DBCollection loadColl = db.getCollection("load");
			loadColl.createIndex("objId");
			
			// Timing starts after the Mongo setup, so the reported time covers the JDBC connect
			// and the table loads.
			long start = System.currentTimeMillis();

			// Setup JDBC connection
			Class.forName(_sourceJdbcDriver);
			conn = DriverManager.getConnection(_sourceJdbcConnection, _sourceJdbcUsername, _sourceJdbcPassword);

			conn.setAutoCommit(false);
			// One Statement serves both table loads in turn.
			stmt = conn.createStatement();

		    if (_containmentWhereClause != null) {
		    	// The clause is appended verbatim, so it must be valid SQL for the source
		    	// database; for example, "a = 1" gives "SELECT * FROM dmr_containment_sp WHERE a =
		    	// 1".
		    	String containmentSQL = "SELECT * FROM dmr_containment_sp WHERE " + _containmentWhereClause;
		    	// The Mongo collection takes the table's name, and its r_object_id index is
		    	// created before any rows are loaded.
		    	db.getCollection("dmr_containment_sp").createIndex("r_object_id");

			    DBtoMongoUtils.loadTableIntoMongoWithLoad( db, stmt, "dmr_containment_sp", containmentSQL, loadColl );
		    }
		    else {
		    	System.out.println("No Containment Where clause - containment information was not extracted");
		    }
		    
		    // The assembly load always runs after the containment load when both clauses are set.
		    if (_assemblyWhereClause != null) {
		    	String assemblySQL = "SELECT * FROM dm_assembly_sp WHERE " + _assemblyWhereClause;
		    	db.getCollection("dm_assembly_sp").createIndex("r_object_id");

			    DBtoMongoUtils.loadTableIntoMongoWithLoad( db, stmt, "dm_assembly_sp", assemblySQL, loadColl );
		    }
		    else {
		    	System.out.println("No Assembly Where clause - assembly information was not extracted");
		    }


		    
			long end = System.currentTimeMillis();
		    System.out.println("Overall time: " + (end - start) + "ms");
			} finally {
				// Resources are closed in reverse order of opening. Errors from the JDBC closes
				// are swallowed so that the remaining closes still run.
				if (stmt != null) try { stmt.close(); } catch (Exception ignored) {}
				if (conn != null) try { conn.close(); } catch (Exception ignored) {}
				if (m != null) m.close();
			}
		    
		} catch (Exception e) {
			// Failures are only printed, so main() returns normally and the process exits with
			// status 0.
			e.printStackTrace();
		}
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

	/**
	 * Any int is accepted; -1 is the value validate() reads as "not provided".
	 */
	public void setMongoPort(int _mongoPort) {
		this._mongoPort = _mongoPort;
	}

	public String getMongoDB() {
		return _mongoDB;
	}

	public void setMongoDB(String _mongoDB) {
		this._mongoDB = _mongoDB;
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

	public String getContainmentWhereClause() {
		return _containmentWhereClause;
	}
	
	public void setContainmentWhereClause(String _whereClause) {
		this._containmentWhereClause = _whereClause;
	}

	public String getAssemblyWhereClause() {
		return _assemblyWhereClause;
	}
	
	public void setAssemblyWhereClause(String _whereClause) {
		this._assemblyWhereClause = _whereClause;
	}

	public String getMongoUsername() {
		return _mongoUsername;
	}

	/**
	 * A non-null username makes run() build an authenticated client instead of an anonymous one.
	 */
	public void setMongoUsername(String _mongoUsername) {
		this._mongoUsername = _mongoUsername;
	}

	public String getMongoPassword() {
		return _mongoPassword;
	}

	public void setMongoPassword(String _mongoPassword) {
		this._mongoPassword = _mongoPassword;
	}

}
