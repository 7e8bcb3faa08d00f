/*
 * Builds reports on a data migration held in MongoDB, picking the report from the selected mode: a
 * PDF of record counts, or a consistency check handed to ConsistencyChecker. Settings come first
 * from an optional property file, then from command-line flags, and then, if connection names are
 * given, from records in the "EMAUI" database. run() validates, fills from records, validates
 * again, decrypts passwords, opens the Mongo client and dispatches. Extract and transform reports
 * fold collections ending in _sp/_rp into one row per type name. The ingest report takes its
 * counts from the target JDBC database. Cabinet names are resolved to ids and turned into an
 * i_cabinet_id IN or NOT IN clause.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.tools.report.ConsistencyChecker;
import com.weldero.monorail.tools.report.DocTypeDto;
import com.weldero.monorail.tools.report.ExtDocTypeDto;
import com.weldero.monorail.tools.report.ExtractReportDao;
import com.weldero.monorail.tools.report.IngestReportDao;
import com.weldero.monorail.tools.report.JaspReport;
import com.weldero.monorail.tools.report.NumConsistencyChecker;
import com.weldero.monorail.tools.report.ReportModes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * Holds every setting as a package-visible field with a getter and setter. The mongoDb field is
 * set only inside run(), so the report methods depend on run() having connected first; calling
 * them on a fresh instance leaves mongoDb null.
 */
public class Report {

	String _mongoHost;
	/**
	 * -1 means no port was given; validate() and validateUI() both test for exactly this value.
	 */
	int _mongoPort = -1;
	String _mongoDB;
	String _mongoUsername;
	String _mongoPassword;
	String _mongoConnectionName;
	String _sourceJdbcDriver;
	String _sourceJdbcConnection;
	String _sourceJdbcUsername;
	String _sourceJdbcPassword;
	String _sourceConnectionName;
	String _targetJdbcDriver;
	String _targetJdbcConnection;
	String _targetJdbcUsername;
	String _targetJdbcPassword;
	String _targetConnectionName;
	ReportModes _mode;
	boolean _consistencyCheck;
	/**
	 * Passed unchanged to checkConsistency as the number of objects to sample per type; 0 unless
	 * -rcc or random-check sets it.
	 */
	int _randomCheckCount = 0;
	/**
	 * Passed to checkConsistency as its thread count; stays 1 unless overridden.
	 */
	int _threadCount = 1;
	/**
	 * Either empty or a schema name ending in a dot, because setSchema appends the dot. It is
	 * concatenated straight in front of table names, so "dbo" becomes "dbo." and the cabinet query
	 * reads from dbo.dm_cabinet_sp.
	 */
	String _schema = "";
	/**
	 * Pipe-separated cabinet names. When set, the report methods build their own where clause from
	 * the resolved cabinet ids and ignore _whereClause.
	 */
	String _cabinetName;
	String _whereClause;
	/**
	 * Switches the generated cabinet clause from IN to NOT IN. It has no effect when no cabinet
	 * names are given.
	 */
	boolean _bExcludeCabinets = false;
	/**
	 * Null means no list was given. From the command line the entries are lower-cased; from a
	 * property file they are kept as written.
	 */
	List<String> excludeTypeList = null;
	List<String> otherTypeList = null;

	Logger lgr = LogManager.getLogger(this.getClass().getName());
	/**
	 * Assigned in run() from the database named by _mongoDB, and read by every report method.
	 */
	MongoDatabase mongoDb;
	/**
	 * Assigned in run(). The extract and transform methods declare a local of the same name, so
	 * they read the "load" collection through that local and not through this field.
	 */
	MongoCollection<Document> loadColl;

	public static final String OPT_DEFAULTS = "options.default";
	/**
	 * Produces month, day, year, then 24-hour time, separated by underscores with no slashes or
	 * colons, so the text can be placed in a PDF file name.
	 */
	public static SimpleDateFormat fileFormatter = new SimpleDateFormat("MM_dd_yyyy__HH_mm_ss");

	/**
	 * Leaves every field at its default, so the caller must fill settings through the setters
	 * before calling run().
	 */
	public Report() {
		
	}
	
	/**
	 * Reads the property file named by options.default, if set, and then applies args over it.
	 */
	public Report(String[] args) {
		this.parseParameters(args);
	}

	/**
	 * Applies only the given properties and does not look at the options.default system property.
	 */
	public Report(Properties props) {
		this.parseParameters(props);
	}

	/**
	 * Entry point: parses the arguments and runs. Invalid parameters or -h end the process inside
	 * parseParameters, before run() is reached.
	 */
	public static void main(String[] args) {
		Report ext = new Report(args);
		ext.run();		
	}

	/**
	 * The property file named by the options.default system property is read first, so any value
	 * on the command line overrides it. Flags that take a value consume the next argument with
	 * ++ix. A flag at the end with no value, or a non-numeric port, count or thread number,
	 * throws, prints usage and ends the process with status 1. Unrecognised arguments
	 * are skipped without a message.
	 */
	public void parseParameters(String[] args) {
		// Null when the JVM was started without -Doptions.default, in which case only the
		// command-line flags count.
		String propsFile = System.getProperty(OPT_DEFAULTS);
		if (propsFile != null) {
			Properties props = PropertyUtility.readFromFile(propsFile);
			this.parseParameters(props);
		}

		try {
			// The value-taking branches advance ix themselves with ++ix, so the loop's own
			// increment then moves past the consumed value to the next flag.
			for(int ix=0; ix<args.length; ix++) {
				if(args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
					setSourceJdbcDriver(args[++ix]);
				}
				else if(args[ix].equals("-sc") || args[ix].equals("--source-connection")) {
					setSourceJdbcConnection(args[++ix]);
				}
				else if(args[ix].equals("-su") || args[ix].equals("--source-user")) {
					setSourceJdbcUsername(args[++ix]);
				}
				else if(args[ix].equals("-sp") || args[ix].equals("--source-password")) {
					setSourceJdbcPassword(args[++ix]);
				}
				else if(args[ix].equals("-td") || args[ix].equals("--target-driver")) {
					setTargetJdbcDriver(args[++ix]);
				}
				else if(args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
					setTargetJdbcConnection(args[++ix]);
				}
				else if(args[ix].equals("-tu") || args[ix].equals("--target-user")) {
					setTargetJdbcUsername(args[++ix]);
				}
				else if(args[ix].equals("-tp") || args[ix].equals("--target-password")) {
					setTargetJdbcPassword(args[++ix]);
				}
				else if(args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
					setMongoHost(args[++ix]);
				}
				else if(args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
					// A non-numeric port throws NumberFormatException, which the catch below turns
					// into the usage text and exit status 1.
					setMongoPort(Integer.parseInt(args[++ix]));
				}
				else if(args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
					setMongoDB(args[++ix]);
				}
				else if(args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
					setMongoUsername(args[++ix]);
				}
				else if(args[ix].equals("-mpw") || args[ix].equals("-mpa") || args[ix].equals("--mongo-password")) {
					setMongoPassword(args[++ix]);
				}
				else if(args[ix].equals("-mo") || args[ix].equals("--mode")) {
					// Whatever getModeForString returns is stored as is. validate() later reports
					// a null mode as missing.
					setMode(ReportModes.getModeForString(args[++ix]));
				}
				else if(args[ix].equals("-c") || args[ix].equals("--cabinet")) {
					setCabinetName(args[++ix]);
				}
				else if(args[ix].equals("-wh") || args[ix].equals("--where-clause")) {
					setWhereClause(args[++ix]);
				}
				else if(args[ix].equals("-x") || args[ix].equals("--exclude")) {
					// Takes no value, so ix is not advanced here.
					setExcludeCabinets(true);
				}
				else if(args[ix].equals("-et") || args[ix].equals("--exclude-type")) {
					// Lower-cased, then split on commas with no trimming, so "Dm_Doc, My_Type"
					// yields "dm_doc" and " my_type", the second keeping its leading space.
					setExcludeTypeList(Arrays.asList(args[++ix].toLowerCase().split(",")));
				}
				else if(args[ix].equals("-ot") || args[ix].equals("--other-type")) {
					setOtherTypeList(Arrays.asList(args[++ix].toLowerCase().split(",")));
				}
				else if(args[ix].equals("-cc") || args[ix].equals("--consistency-check")) {
					setConsistencyCheck(true);
				}
				else if(args[ix].equals("-rcc") || args[ix].equals("--random-check")) {
					setRandomCheckCount(Integer.parseInt(args[++ix]));
				}
				else if(args[ix].equals("-ds") || args[ix].equals("--db-schema")) {
					setSchema(args[++ix]);
				}
				else if(args[ix].equals("-thc") || args[ix].equals("--thread-count")) {
					setThreadCount(Integer.parseInt(args[++ix]));
				}
				else if(args[ix].equals("-scn") || args[ix].equals("--source-connection-name")) {
					setSourceConnectionName(args[++ix]);
				}
				else if(args[ix].equals("-mcn") || args[ix].equals("--mongo-connection-name")) {
					setMongoConnectionName(args[++ix]);
				}
				else if(args[ix].equals("-tcn") || args[ix].equals("--target-connection-name")) {
					setTargetConnectionName(args[++ix]);
				}else if(args[ix].equals("-h") || args[ix].equals("--help")){
					printUsage();
					System.exit(0);
				}
			}
		}
		catch(Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}

	}

	/**
	 * Keys are the long flag names without their leading dashes. Most settings change only when
	 * their key is present, but some are assigned unconditionally, so a missing key stores null
	 * for them. Because parseParameters(String[]) calls this first, command-line flags can still
	 * override every value set here.
	 */
	public void parseParameters(Properties props) {

		if(props.containsKey("source-driver")) {
			setSourceJdbcDriver(props.getProperty("source-driver"));
		}

		if(props.containsKey("source-connection")) {
			setSourceJdbcConnection(props.getProperty("source-connection"));
		}

		if(props.containsKey("source-user")) {
			setSourceJdbcUsername(props.getProperty("source-user"));
		}

		if(props.containsKey("source-password")) {
			setSourceJdbcPassword(props.getProperty("source-password"));
		}

		if(props.containsKey("target-driver")) {
			setTargetJdbcDriver(props.getProperty("target-driver"));
		}
		
		if(props.containsKey("target-connection")) {
			setTargetJdbcConnection(props.getProperty("target-connection"));
		}
		
		if(props.containsKey("target-user")) {
			setTargetJdbcUsername(props.getProperty("target-user"));
		}

		if(props.containsKey("target-password")) {
			setTargetJdbcPassword(props.getProperty("target-password"));
		}

		// Assigned whether or not the key exists, so a file without mongo-host sets the host to
		// null.
		setMongoHost(props.getProperty("mongo-host"));
		
		if(props.containsKey("mongo-port")) {
			// A non-numeric value throws NumberFormatException straight out of this method,
			// because no catch surrounds it here.
			setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
		}

		// Database name, user and password are likewise set to null when their keys are absent.
		setMongoDB(props.getProperty("mongo-db"));
		setMongoUsername(props.getProperty("mongo-user"));
		setMongoPassword(props.getProperty("mongo-password"));

		if(props.containsKey("mode")) {
			setMode(ReportModes.getModeForString(props.getProperty("mode")));
		}

		if(props.containsKey("cabinet")) {
			setCabinetName(props.getProperty("cabinet"));
		}

		if(props.containsKey("where-clause")) {
			setWhereClause(props.getProperty("where-clause"));
		}

		// Only the key's presence is tested, so exclude=false still switches on exclusion; the
		// same holds for consistency-check below.
		if(props.containsKey("exclude")) {
			setExcludeCabinets(true);
		}

		if(props.containsKey("exclude-type")) {
			// Split on commas without lower-casing, unlike the -et flag, so letter case in the
			// file is kept.
			setExcludeTypeList(Arrays.asList(props.getProperty("exclude-type").split(",")));
		}

		if(props.containsKey("other-type")) {
			setOtherTypeList(Arrays.asList(props.getProperty("other-type").split(",")));
		}
		
		if(props.containsKey("consistency-check")) {
			setConsistencyCheck(true);
		}

		if(props.containsKey("random-check")) {
			setRandomCheckCount(Integer.parseInt(props.getProperty("random-check")));
		}

		if(props.containsKey("db-schema")) {
			// Goes through setSchema, which appends the trailing dot for a non-empty value.
			setSchema(props.getProperty("db-schema"));
		}

		if(props.containsKey("thread-count")) {
			// Uses the String overload, which does the parsing itself.
			setThreadCount(props.getProperty("thread-count"));
		}
		
		// Unlike -h on the command line, this prints usage but does not exit, so processing
		// continues.
		if(props.containsKey("help")) {
			printUsage();
		}
		
		// The three connection names are assigned unconditionally, so an absent key leaves them
		// null. run() then skips init() unless at least one of them is set.
		setSourceConnectionName(props.getProperty("source-connection-name"));
		setMongoConnectionName(props.getProperty("mongo-connection-name"));
		setTargetConnectionName(props.getProperty("target-connection-name"));
	}

	/**
	 * Writes to standard error, the same stream used by the validation messages.
	 */
	public void printUsage() {
		System.err.println("Report Parameters:");
		System.err.println("-sd (--source-driver) <driver class>       [OPTIONAL]  : Source JDBC driver to use for connection");
		System.err.println("-sc (--source-connection) <connect string> [OPTIONAL]  : Source JDBC connection string");
		System.err.println("-su (--source-user)                        [OPTIONAL]  : Source JDBC username");
		System.err.println("-sp (--source-password)                    [OPTIONAL]  : Source JDBC password");
		System.err.println("-scn (--source-connection-name)            [OPTIONAL]  : Connection name with all source credential");
		System.err.println("-td (--target-driver) <driver class>       [OPTIONAL]  : Target JDBC driver to use for connection");
		System.err.println("-tc (--target-connection) <connect string> [OPTIONAL]  : Target JDBC connection string");
		System.err.println("-tu (--target-user)                        [OPTIONAL]  : Target JDBC username");
		System.err.println("-tp (--target-password)                    [OPTIONAL]  : Target JDBC password");
		System.err.println("-tcn (--target-connection-name)            [OPTIONAL]  : Connection name with all target credential");
		System.err.println("-mh (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu (--mongo-user)                         [MANDATORY] : Mongo DB username");
		System.err.println("-mpw (--mongo-password)                    [MANDATORY] : Mongo DB password");
		System.err.println("-mcn (--mongo-connection-name)             [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-mo (--mode) <mode>                        [MANDATORY] : Takes value as Extract | Transform | Ingest");
		System.err.println("-c (--cabinet) <cabinet>                   [OPTIONAL]  : Extract cabinet name. Multiple cabinets are seperated by pipe | operator");
		System.err.println("-wh (--where-clause)<SQL clause>    \t   [OPTIONAL]  : SQL where clause used during extract");
		System.err.println("-cc (--consistency-check)                  [OPTIONAL]  : Run consistency check also");
		System.err.println("-rcc (--random-check) <count>              [OPTIONAL]  : Randomly check <count> number of objects for each type");
		System.err.println("-ds  (--db-schema)                         [OPTIONAL]  : DB schema to be added to the tables");
		System.err.println("-thc (--thread-count) <num threads>        [OPTIONAL]  : Number of threads to use for consistency check");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
	}

	/**
	 * Checks every required setting and prints one message for each that is missing before
	 * returning, so the user sees all problems at once. Used after init(), when connection records
	 * may already have filled the gaps.
	 */
	public boolean validate() {
		boolean ret = true;

		if(this.getMongoHost() == null) {
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}

		// The -1 sentinel from the field's initial value marks a port that was never supplied.
		if(this.getMongoPort() == -1) {
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}

		if(this.getMongoDB() == null) {
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}

		if(this.getMongoUsername() == null) {
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}

		if(this.getMongoPassword() == null) {
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}

		// A mode string that ReportModes did not recognise reaches this check as a null mode.
		if(this.getMode() == null) {
			System.err.println("Incorrect or No mode parameter provided!. Only takes value as Extract | Ingest");
			ret = false;
		}

		return ret;
	}

	/**
	 * Checks only the settings init() needs to open a connection to the "EMAUI" database. The
	 * database name and mode are left out, because a connection record can supply the database
	 * name and they are checked after init() by validate().
	 */
	public boolean validateUI() {
		boolean ret = true;

		if(this.getMongoHost() == null) {
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}

		if(this.getMongoPort() == -1) {
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}
		
		if(this.getMongoUsername() == null) {
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}

		if(this.getMongoPassword() == null) {
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}
		return ret;
	}

	/**
	 * Fills settings from records in the "EMAUI" database. For source and target
	 * connections, a field already set keeps its value and only null ones are filled, so explicit
	 * parameters win. For the Mongo connection, the matching record overwrites host, port, user
	 * and password, and only the database name keeps an explicit value.
	 */
	public void init() {
		MongoClient m = null;
		try {
			// Replaces the stored password with its decrypted form through decryptPassword before
			// it is used in the credential.
			_mongoPassword = decryptPassword(_mongoPassword);
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
			if(_mongoUsername != null){
				// Authenticates against the "admin" database with the configured user.
				MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
				m = new MongoClient(mServer, Arrays.asList(credential));
			}else{
				m = new MongoClient(mServer);
			}
	
			// The connection records are read from this fixed database, not from the database
			// named by _mongoDB.
			MongoDatabase db = m.getDatabase("EMAUI");
	
			if(getSourceConnectionName() != null){
				MongoCollection<Document> col = db.getCollection("db_connection_details");
				// Each record with a matching connectionName is applied in turn. Source fields are
				// filled only while still null, so the first matching record decides each one.
				FindIterable<Document> cur = col.find(new BasicDBObject("connectionName", getSourceConnectionName()));
				MongoCursor<Document> cursor = cur.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();
					// A record of the wrong connection type ends the whole process with status 1
					// rather than returning.
					if(connection.getString("databaseConnectionType").equalsIgnoreCase("source")){
						if(getSourceJdbcDriver() == null)
							setSourceJdbcDriver(connection.getString("databaseDriver"));
						if(getSourceJdbcConnection() == null)
							setSourceJdbcConnection(connection.getString("databaseConnection"));
						if(getSourceJdbcUsername() == null)
							setSourceJdbcUsername(connection.getString("databaseUsername"));
						if(getSourceJdbcPassword() == null)
							setSourceJdbcPassword(connection.getString("databasePassword"));
						// The schema is filled only while still at its empty default, and only
						// when the record has one. Source records are processed before target
						// records, so a source schema prevents a target record from setting it.
						if(getSchema().equals("") && connection.getString("databaseSchema")!=null)
							setSchema(connection.getString("databaseSchema"));
					}else{
						System.err.println("Connection Name provided is a target connection type. Please provide source connection.");
						System.exit(1);
					}
				}
			}
	
			if(getMongoConnectionName() != null){
				// Mongo records are kept in their own collection, separate from the JDBC
				// connection records.
				MongoCollection<Document> col = db.getCollection("mongo_connection_details");
				FindIterable<Document> cur = col.find(new BasicDBObject("connectionName", getMongoConnectionName()));
				MongoCursor<Document> cursor = cur.iterator();
				while(cursor.hasNext()) {
					// Host, port, user and password are overwritten by every matching record, so
					// when several records match, the last one read wins.
					Document connection = cursor.next();
					setMongoHost(connection.getString("mongoHost"));
					// The record holds the port as a number.
					setMongoPort(connection.getInteger("mongoPort"));
					// The database name is kept if one was given explicitly.
					if(getMongoDB() == null && connection.getString("mongoDb")!=null)
						setMongoDB(connection.getString("mongoDb"));
					setMongoUsername(connection.getString("mongoUsername"));
					setMongoPassword(connection.getString("mongoPassword"));
				}
			}
	
			if(getTargetConnectionName() != null){
				// Target records share the collection with source records and are told apart by
				// their databaseConnectionType field.
				MongoCollection<Document> col = db.getCollection("db_connection_details");
				FindIterable<Document> cur = col.find(new BasicDBObject("connectionName", getTargetConnectionName()));
				MongoCursor<Document> cursor = cur.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();
					// The type comparison ignores case, so "Target" and "TARGET" both match.
					if(connection.getString("databaseConnectionType").equalsIgnoreCase("target")){
						if(getTargetJdbcDriver() == null)
							setTargetJdbcDriver(connection.getString("databaseDriver"));
						if(getTargetJdbcConnection() == null)
							setTargetJdbcConnection(connection.getString("databaseConnection"));
						if(getTargetJdbcUsername() == null)
							setTargetJdbcUsername(connection.getString("databaseUsername"));
						if(getTargetJdbcPassword() == null)
							setTargetJdbcPassword(connection.getString("databasePassword"));
						if(getSchema().equals("") && connection.getString("databaseSchema")!=null)
							setSchema(connection.getString("databaseSchema"));
					}else{
						System.err.println("Connection Name provided is a target connection type. Please provide source connection.");
						System.exit(1);
					}
				}
			}
		}catch (Exception exe) {
			exe.printStackTrace();
		} finally {
			// The client opened only for reading connection records is closed whether or not the
			// lookups succeeded.
			if(m != null)
				m.close();
		}
	}

	/**
	 * The order matters: validateUI, then init, then validate. The connection settings must be
	 * present before init() can reach "EMAUI", and the full check must run after init() has had a
	 * chance to fill the rest.
	 */
	public void run() {
		if(!validateUI()) {
			this.printUsage();
			return;
		}

		// Connection records are read only when at least one connection name is set; otherwise
		// only the explicit settings are used.
		if(_sourceConnectionName!=null || _mongoConnectionName!=null || _targetConnectionName!=null) {
			this.init();
		}

		// Runs the full check, including database name and mode, after any values taken from
		// connection records.
		if(!validate()) {
			this.printUsage();
			return;
		}
		
		
		try {
			
			MongoClient m = null;
			// All three passwords go through decryptPassword here, once each, before any
			// connection is opened.
			_sourceJdbcPassword = decryptPassword(_sourceJdbcPassword);
			_mongoPassword = decryptPassword(_mongoPassword);
			_targetJdbcPassword = decryptPassword(_targetJdbcPassword);
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
			// Unlike init(), this always builds a credential, authenticating against the "admin"
			// database.
			MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
			
			m = new MongoClient(mServer, Arrays.asList(credential));
			
			mongoDb = m.getDatabase(_mongoDB);
			
			// A database with no collections is taken to be the wrong name. A fatal message is
			// logged and the process exits with status 0 before any report is built.
			if(listCollectionNames(mongoDb).size()==0){
				lgr.fatal(getMongoDB()+ " seems to be an incorrect MongoDB database as it is empty. Aborting...");
				System.exit(0);
			}
			// Keeps a handle on the "load" collection for the report methods.
			loadColl = mongoDb.getCollection("load");
			
			//  Call Extract function
			if(getMode() == ReportModes.EXTRACT && isConsistencyCheck()) {
				runExtractionCcReport();
			}
			else if(getMode() == ReportModes.EXTRACT){
				runExtractionReport();
			}
			// Call Ingest Function
			else if(getMode() == ReportModes.INGEST && isConsistencyCheck()){
				runIngestionCcReport();
			}else if(getMode() == ReportModes.INGEST){
				runIngestionReport();
			}else if(getMode() == ReportModes.TRANSFORM){
				runTransformReport();
			}
			// The Mongo client is closed once the selected report method returns.
			m.close();
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the ingest PDF from counts queried in the target JDBC database through
	 * NumConsistencyChecker. MongoDB supplies only the database name shown in the report.
	 */
	private void runIngestionReport() {
		String whereClause = null;
		// An explicit where clause is used only when no cabinet names are given; a cabinet list
		// replaces it entirely.
		if(_cabinetName == null)
		{
			whereClause = this.getWhereClause();
			lgr.info("whereClause :" + whereClause);
		}
		else
		{
			// The pipe is escaped because String.split takes a regular expression; "A|B" splits
			// into "A" and "B".
			List<String> cabinetList = Arrays.asList(_cabinetName.split("\\|"));

			//Getting cabinetid
			String allCabinets = "";
			for(String cabinet:cabinetList){
				// Ingest looks cabinets up in the target database, while the extract consistency
				// check uses the source.
				String cabinetId = getCabinetId(cabinet,_targetJdbcConnection,_targetJdbcDriver,_targetJdbcUsername,_targetJdbcPassword);
				if(cabinetId==null)
				{
					lgr.fatal("Cabinet id not found for cabinet:"+ cabinetList);
				}
				// For ids x and y this builds "'x','y',", and the substring step below removes the
				// last comma, giving "'x','y'".
				allCabinets+= "'" + cabinetId + "',";
			}
			allCabinets = allCabinets.substring(0, allCabinets.length()-1);
			lgr.info("allCabinets string is:"+allCabinets);
			if(_bExcludeCabinets){
				// With ids x and y this yields i_cabinet_id NOT IN ('x','y').
				whereClause = "i_cabinet_id NOT IN ("+allCabinets+")";
			}
			else
			{
				whereClause = "i_cabinet_id IN ("+allCabinets+")";
			}
		}

		long totalObjects = 0;
		try{
			NumConsistencyChecker ncc = new NumConsistencyChecker(_targetJdbcDriver, _targetJdbcConnection , _targetJdbcUsername, _targetJdbcPassword, false,getSchema(), mongoDb,whereClause, excludeTypeList);
			// For each type returned, two counts are fetched with the same clause. The true flag
			// gives the count logged as single and false the count logged as repeating.
			List<String> allTypes = ncc.getDistinctTypes(whereClause);
			List<ExtDocTypeDto> collectionTypes = new ArrayList<ExtDocTypeDto>();

			for(String type:allTypes) {

				long typeCountS = ncc.getTypeCount(type, whereClause,true);
				lgr.info("DB type (Single):" + type + "  Count is:" + typeCountS);
				long typeCountR = ncc.getTypeCount(type,whereClause,false);
				lgr.info("DB type (Repeating):" + type + "  Count is:" + typeCountR);
				collectionTypes.add(new ExtDocTypeDto(type,typeCountS, typeCountR,0));
				// The running total adds both counts for each type.
				totalObjects = totalObjects + (typeCountS + typeCountR);
			}
			
			// After the per-type rows, fixed rows are appended for dmr_content, dm_relation,
			// dmr_containment, dm_assembly, dm_acl and dm_policy. Only content and ACL fetch a
			// repeating count; the others pass 0 for it.
			long sTypeCnt=0;
			long rTypeCnt=0;
			sTypeCnt = ncc.getContentDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			rTypeCnt = ncc.getContentDBInfo(whereClause,ncc.getTarConn(), false).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dmr_content",sTypeCnt, rTypeCnt,0 ));
			totalObjects = totalObjects + sTypeCnt + rTypeCnt;
			
			sTypeCnt =  ncc.getRelaDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dm_relation",sTypeCnt, 0,0 ));
			totalObjects = totalObjects + sTypeCnt;
			
			sTypeCnt =  ncc.getContainmentDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dmr_containment",sTypeCnt, 0,0 ));
			totalObjects = totalObjects + sTypeCnt;
			
			sTypeCnt =  ncc.getAssemblyDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dm_assembly",sTypeCnt, 0,0));
			totalObjects = totalObjects + sTypeCnt;
			
			
			sTypeCnt =  ncc.getAclDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			rTypeCnt =  ncc.getAclDBInfo(whereClause,ncc.getTarConn(), false).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dm_acl",sTypeCnt, rTypeCnt,0));
			totalObjects = totalObjects + sTypeCnt + rTypeCnt;
			
			
			sTypeCnt =  ncc.getPolicyDBInfo(whereClause,ncc.getTarConn(), true).getTypeCount();
			collectionTypes.add(new ExtDocTypeDto("dm_policy",sTypeCnt, 0,0));
			totalObjects = totalObjects + sTypeCnt;
			
			lgr.info("Starting generation of Ingest report");
			// Start Jasper printing
			HashMap<String, Object> entityCount = new HashMap<String,Object>();
			// Report parameter map handed to the template together with the bean data.
			entityCount.put("jid", 0);
			// Relative path, resolved against the process working directory.
			String jrxmlFile = "reports/reports/IngestReport.jrxml";

			Date now = new Date();
			List<IngestReportDao> repList = new ArrayList<IngestReportDao>();
			IngestReportDao rep = new IngestReportDao();
			rep.setExtractDB(getMongoDB());
			rep.setCreatedOn(now);
			rep.setCollectionTypes(collectionTypes);
			rep.setCollTotal(totalObjects);
			repList.add(rep);
			// A single bean carries the whole report. The true argument makes Jasper map template
			// fields by their field description instead of their name.
			JRBeanCollectionDataSource beanCollectionDataSource = new JRBeanCollectionDataSource(repList, true);
			JaspReport jasperRep = new JaspReport();
			JasperPrint jasperPrint= jasperRep.generate(jrxmlFile, entityCount,beanCollectionDataSource);
			
			// The ingest file name carries only the timestamp, while the extract and transform
			// names also carry the Mongo database name.
			String ccFileName = "IngestReport_" + fileFormatter.format(now)+ ".pdf";
			JasperExportManager.exportReportToPdfFile(jasperPrint, ccFileName);
			
			lgr.info("Ingest report generated successfully:" + ccFileName);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Hands the ingest consistency check to ConsistencyChecker, reading from the target JDBC
	 * connection. The other-type list is passed as null here.
	 */
	private void runIngestionCcReport() {
		ConsistencyChecker cc = new ConsistencyChecker(mongoDb,getMode());
		String whereClause = null;
		try{
			// false tells checkConsistency that this is the ingest side of the check.
			boolean isExtract = false;
			if(_cabinetName == null)
			{
				whereClause = this.getWhereClause();
				lgr.info("whereClause :" + whereClause);
			}
			else
			{
				List<String> cabinetList = Arrays.asList(_cabinetName.split("\\|"));

				//Getting cabinetid
				String allCabinets = "";
				for(String cabinet:cabinetList){
					// Cabinet ids for the ingest check are resolved in the target database.
					String cabinetId = getCabinetId(cabinet,_targetJdbcConnection,_targetJdbcDriver,_targetJdbcUsername,_targetJdbcPassword);
					if(cabinetId==null)
					{
						lgr.fatal("Cabinet id not found for cabinet:"+ cabinetList);
					}
					allCabinets+= "'" + cabinetId + "',";
				}
				allCabinets = allCabinets.substring(0, allCabinets.length()-1);
				lgr.info("allCabinets string is:"+allCabinets);
				if(_bExcludeCabinets)
				{
					whereClause = "i_cabinet_id NOT IN ("+allCabinets+")";
				}
				else
				{
					whereClause = "i_cabinet_id IN ("+allCabinets+")";	
				}

			}
			// The where clause is either the explicit one or the cabinet clause built above; a
			// null clause is passed through unchanged.
			cc.checkConsistency(getRandomCheckCount(),whereClause,getTargetJdbcDriver(),getTargetJdbcConnection(),getTargetJdbcUsername(),getTargetJdbcPassword(),isExtract,excludeTypeList,null,getSchema(), getThreadCount());
		}catch(Exception e){
			lgr.error("Exception encountered in Consistency Checker:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Counts documents per type across the Mongo collections, and per distinct "type" value in the
	 * "load" collection, then writes them to an extraction PDF.
	 */
	void runExtractionReport() {
		try{
			// get individual collection counts
			lgr.debug("All Collection counts");
			lgr.debug("======================");
			List<ExtDocTypeDto> collectionTypes = new ArrayList<ExtDocTypeDto>();
			long collectionTotal = 0;
			long spCount = 0;
			long rpCount = 0;
			MongoIterable<String> allCollections = mongoDb.listCollectionNames();
			int distinctRpCount=0;
			Set<String> distinctTypeCollection = new HashSet<String>();

			// First pass: names ending in _sp or _rp, in any case, are cut back to the type name,
			// so "dm_document_sp" and "dm_document_rp" fold into one "dm_document" entry in the
			// set. Other names are kept whole.
			for (MongoCursor<String> cursor = allCollections.iterator(); cursor.hasNext();) {
				String coll = cursor.next();
				if(coll.toLowerCase().endsWith("_sp") || coll.toLowerCase().endsWith("_rp")){
					// Removes exactly the three-character suffix, "_sp" or "_rp".
					String typeName = coll.substring(0, coll.length()-3);
					lgr.info("typeName:"+typeName);
					distinctTypeCollection.add(typeName);
				}else{
					distinctTypeCollection.add(coll);
				}
			}
			for (String collection:distinctTypeCollection) {
				// The index catalogue and the "load" collection are left out of the per-type rows;
				// "load" is counted separately below.
				if(collection.equalsIgnoreCase("system.indexes") || collection.equalsIgnoreCase("load"))
					continue;
				String spColl = null;
				// Both counts are reset for each type, so a type with no _sp or _rp collection
				// reports 0 for it.
				spCount = 0;
				if(this.collectionExists(mongoDb, collection+"_sp"))
					spColl = collection+"_sp";
				else if(this.collectionExists(mongoDb, collection+"_SP"))
					spColl = collection+"_SP";
				if(spColl!=null){
					MongoCollection<Document> spDBcoll = mongoDb.getCollection(spColl);
					spCount = spDBcoll.countDocuments();
					lgr.debug("Collection SP " + collection + ":" + spCount);
				}
				String rpColl = null;
				rpCount = 0;
				distinctRpCount = 0;
				if(this.collectionExists(mongoDb, collection+"_rp"))
					rpColl = collection+"_rp";
				else if(this.collectionExists(mongoDb, collection+"_RP"))
					rpColl = collection+"_RP";
				// count the distinct r_object_id values of the repeating collection
				BasicDBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$r_object_id"));
				// The pipeline has two stages. The first $group collapses documents to one per
				// r_object_id, and the second $group folds those into a single document whose
				// count is the number of groups. For documents with ids a, a, b, rpCount is 3 and
				// the distinct count is 2.
				BasicDBObject groupFields = new BasicDBObject( "_id", 0);
				groupFields.put("count", new BasicDBObject( "$sum", 1));
				BasicDBObject groupSum = new BasicDBObject("$group", groupFields);
				List<BasicDBObject> pipeline = new ArrayList<BasicDBObject>();
				pipeline.add(group);
				pipeline.add(groupSum);

				if(rpColl!=null){
					MongoCollection<Document> rpDBcoll = mongoDb.getCollection(rpColl);
					rpCount = rpDBcoll.countDocuments();
					distinctRpCount=0;
					// allowDiskUse lets the $group stages spill to temporary files when they
					// exceed the server's in-memory limit for aggregation.
					AggregateIterable<Document> output = rpDBcoll.aggregate(pipeline).allowDiskUse(true);
				    
					for (MongoCursor<Document> cursor = output.iterator(); cursor.hasNext();) {
						Document result = cursor.next();
				        lgr.info(rpColl+ " Distinct Aggr Collection RP "+result.get("count"));
						// The pipeline returns at most one document. An empty collection returns
						// none, which leaves distinctRpCount at 0. The $sum of 1s comes back as a
						// 32-bit Integer.
						distinctRpCount = (Integer)result.get("count");
						
					}

					lgr.debug("Collection RP " + collection + ":" + rpCount);
				}
				// Each row records the type name, the single count, the repeating count and the
				// distinct repeating-object count.
				collectionTypes.add(new ExtDocTypeDto(collection,spCount, rpCount, distinctRpCount));
				// The total adds all repeating documents, not the distinct count.
				collectionTotal = collectionTotal + spCount + rpCount;
			}

			// get load collection distinct counts
			lgr.debug("Load Collection distinct type counts");
			lgr.debug("=====================================");
			List<DocTypeDto> loadTypes = new ArrayList<DocTypeDto>();
			long loadCollTypeTotal = 0;
			MongoCollection<Document> loadColl = mongoDb.getCollection("load");
			// Lists each distinct value of the "type" field, then counts every value with a
			// separate query.
			DistinctIterable<String> distinctTypes = loadColl.distinct("type", String.class);

			for (MongoCursor<String> cursor = distinctTypes.iterator(); cursor.hasNext();) {
				String type = cursor.next();
				long typeCount = loadColl.count(new BasicDBObject().append("type", type));
				lgr.debug("Type " + type + ":" + typeCount);
				loadTypes.add(new DocTypeDto(type, typeCount));
				loadCollTypeTotal = loadCollTypeTotal + typeCount;
			}

			lgr.info("Starting generation of Extraction report");
			// Start Jasper printing
			HashMap<String, Object> entityCount = new HashMap<String,Object>();
			entityCount.put("jid", 0);
			String jrxmlFile = "reports/reports/ExtractionReport.jrxml";

			Date now = new Date();
			List<ExtractReportDao> repList = new ArrayList<ExtractReportDao>();
			ExtractReportDao rep = new ExtractReportDao();
			rep.setExtractDB(getMongoDB());
			rep.setCreatedOn(now);
			rep.setCollectionTypes(collectionTypes);
			rep.setCollTotal(collectionTotal);
			rep.setLoadTotal(loadCollTypeTotal);
			rep.setLoadTypes(loadTypes);
			repList.add(rep);
			JRBeanCollectionDataSource beanCollectionDataSource = new JRBeanCollectionDataSource(repList, true);
			JaspReport jasperRep = new JaspReport();
			JasperPrint jasperPrint= jasperRep.generate(jrxmlFile, entityCount,beanCollectionDataSource);

			// The file name includes the database name and timestamp and is written to the working
			// directory.
			String ccFileName = "ExtractReport_" + getMongoDB() + "_" + fileFormatter.format(now)+ ".pdf";
			JasperExportManager.exportReportToPdfFile(jasperPrint, ccFileName);
			
			lgr.info("Extraction report generated successfully:" + ccFileName);
		}catch(Exception e){
			lgr.error("Exception encountered in Report Generation:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Hands the extract consistency check to ConsistencyChecker, reading from the source JDBC
	 * connection and passing the other-type list along.
	 */
	void runExtractionCcReport(){
		ConsistencyChecker cc = new ConsistencyChecker(mongoDb,getMode());
		String whereClause = null;
		try{
			// true tells checkConsistency that this is the extract side of the check.
			boolean isExtract = true;
			if(_cabinetName == null)
			{
				whereClause = this.getWhereClause();
				lgr.info("whereClause :" + whereClause);
			}
			else
			{
				List<String> cabinetList = Arrays.asList(_cabinetName.split("\\|"));

				//Getting cabinetid
				String allCabinets = "";

				for(String cabinet:cabinetList){
					// Extract cabinets are resolved against the source database.
					String cabinetId = getCabinetId(cabinet,_sourceJdbcConnection,_sourceJdbcDriver,_sourceJdbcUsername,_sourceJdbcPassword);
					if(cabinetId==null)
					{
						lgr.fatal("Cabinet id not found for cabinet:"+ cabinetList);
					}
					allCabinets+= "'" + cabinetId + "',";
				}
				allCabinets = allCabinets.substring(0, allCabinets.length()-1);
				lgr.info("allCabinets string is:"+allCabinets);

				if(_bExcludeCabinets)
				{
					whereClause = "i_cabinet_id NOT IN ("+allCabinets+")";
				}
				else
				{
					whereClause = "i_cabinet_id IN ("+allCabinets+")";	
				}

			}
			cc.checkConsistency(getRandomCheckCount(),whereClause,getSourceJdbcDriver(),getSourceJdbcConnection(),getSourceJdbcUsername(),getSourceJdbcPassword(),isExtract,excludeTypeList,otherTypeList,getSchema(), getThreadCount());
		}catch(Exception e){
			lgr.error("Exception encountered in Consistency Checker:" + e.getMessage());
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Despite its name, s_connection is the JDBC driver class that gets loaded, and url is the
	 * connection string. Returns r_object_id from the first row whose object_name equals the
	 * cabinet name. It returns null when no row matches or when any step throws; the exception is
	 * printed in that case.
	 */
	public String getCabinetId(String cabinetName,String url, String s_connection, String user, String password)
	{		
		// jdbc Connection
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String cabinetID = null;
		try {
			Class.forName(s_connection);
			con = DriverManager.getConnection(url, user, password);
			// The schema prefix, already ending in a dot, is concatenated into the table name,
			// while the cabinet name is bound as a parameter.
			stmt = con.prepareStatement("SELECT r_object_id FROM " +_schema+ "dm_cabinet_sp WHERE object_name = ?");
			stmt.setString(1, cabinetName);
			rs = stmt.executeQuery();

			if (rs.next()) {
				cabinetID = rs.getString("r_object_id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resources are closed in reverse order of opening, and errors from close are ignored
			// so that one failed close does not stop the others.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
				}
			}
		}
		return cabinetID;
	}

	/**
	 * Works like the extraction report, but also folds ".ORIG" collections so that the _sp and _rp
	 * copies of one type share a row.
	 */
	void runTransformReport() {
		try{
			// get individual collection counts
			lgr.debug("All Collection counts");
			lgr.debug("======================");
			List<ExtDocTypeDto> collectionTypes = new ArrayList<ExtDocTypeDto>();
			long collectionTotal = 0;
			long spCount = 0;
			long rpCount = 0;
			List<String> allCollections = listCollectionNames(mongoDb);
			int distinctRpCount=0;
			Set<String> distinctTypeCollection = new HashSet<String>();

			for (String coll:allCollections){
				if(coll.toLowerCase().endsWith("_sp") || coll.toLowerCase().endsWith("_rp")){
					String typeName = coll.substring(0, coll.length()-3);
					lgr.info("typeName:"+typeName);
					distinctTypeCollection.add(typeName);
				}else if(coll.toLowerCase().endsWith("orig")){
					String typeName = coll.replace("_sp.ORIG", ".ORIG");
					typeName = typeName.replace("_rp.ORIG", ".ORIG");
					lgr.info("typeName:"+typeName);
					distinctTypeCollection.add(typeName);
				}else{
					distinctTypeCollection.add(coll);
				}
			}
			for (String collection:distinctTypeCollection) {
				if(collection.equalsIgnoreCase("system.indexes") || collection.equalsIgnoreCase("load"))
					continue;
				String spColl = null;
				spCount = 0;
				// Lookup order: the plain suffix first, then the suffix inserted before ".ORIG".
				// For "x.ORIG" that means "x.ORIG_sp" is tried before "x_sp.ORIG".
				if(this.collectionExists(mongoDb, collection+"_sp"))
					spColl = collection+"_sp";
				else if(this.collectionExists(mongoDb, collection+"_SP"))
					spColl = collection+"_SP";
				else if(this.collectionExists(mongoDb, collection.replace(".ORIG", "_sp.ORIG")))
					spColl = collection.replace(".ORIG", "_sp.ORIG");
				else if(this.collectionExists(mongoDb, collection.replace(".ORIG", "_SP.ORIG")))
					spColl = collection.replace(".ORIG", "_SP.ORIG");
				if(spColl!=null){
					MongoCollection<Document> spDBcoll = mongoDb.getCollection(spColl);
					spCount = spDBcoll.countDocuments();
					lgr.debug("Collection SP " + collection + ":" + spCount);
				}
				String rpColl = null;
				rpCount = 0;
				distinctRpCount = 0;
				if(this.collectionExists(mongoDb, collection+"_rp"))
					rpColl = collection+"_rp";
				else if(this.collectionExists(mongoDb, collection+"_RP"))
					rpColl = collection+"_RP";
				else if(this.collectionExists(mongoDb, collection.replace(".ORIG", "_rp.ORIG")))
					rpColl = collection.replace(".ORIG", "_rp.ORIG");
				else if(this.collectionExists(mongoDb, collection.replace(".ORIG", "_RP.ORIG")))
					rpColl = collection.replace(".ORIG", "_RP.ORIG");

				// count the distinct r_object_id values of the repeating collection
				BasicDBObject group = new BasicDBObject("$group", new BasicDBObject("_id", "$r_object_id"));
				BasicDBObject groupFields = new BasicDBObject( "_id", 0);
				groupFields.put("count", new BasicDBObject( "$sum", 1));
				BasicDBObject groupSum = new BasicDBObject("$group", groupFields);
				List<BasicDBObject> pipeline = new ArrayList<BasicDBObject>();
				pipeline.add(group);
				pipeline.add(groupSum);

				if(rpColl!=null){
					MongoCollection<Document> rpDBcoll = mongoDb.getCollection(rpColl);
					rpCount = rpDBcoll.countDocuments();
					distinctRpCount=0;
					AggregateIterable<Document> output = rpDBcoll.aggregate(pipeline).allowDiskUse(true);

					for (MongoCursor<Document> cursor = output.iterator(); cursor.hasNext();) {
						Document result = cursor.next();
						lgr.info(rpColl+ " Distinct Aggr Collection RP "+result.get("count"));
						distinctRpCount = (Integer)result.get("count");
					}

					lgr.debug("Collection RP " + collection + ":" + rpCount);
				}
				collectionTypes.add(new ExtDocTypeDto(collection,spCount, rpCount, distinctRpCount));
				// The total adds single and repeating documents for each type row.
				collectionTotal = collectionTotal + spCount + rpCount;
			}

			// get load collection distinct counts
			lgr.debug("Load Collection distinct type counts");
			lgr.debug("=====================================");
			List<DocTypeDto> loadTypes = new ArrayList<DocTypeDto>();
			long loadCollTypeTotal = 0;
			MongoCollection<Document> loadColl = mongoDb.getCollection("load");
			DistinctIterable<String> distinctTypes = loadColl.distinct("type", String.class);

			for (MongoCursor<String> cursor = distinctTypes.iterator(); cursor.hasNext();) {
				String type = cursor.next();
				// Counts the documents whose "type" equals this distinct value.
				long typeCount = loadColl.countDocuments(new BasicDBObject().append("type", type));
				lgr.debug("Type " + type + ":" + typeCount);
				loadTypes.add(new DocTypeDto(type, typeCount));
				loadCollTypeTotal = loadCollTypeTotal + typeCount;
			}

			lgr.info("Starting generation of Tranform report");
			// Start Jasper printing
			HashMap<String, Object> entityCount = new HashMap<String,Object>();
			entityCount.put("jid", 0);
			// Template for the transform layout. It is fed the same ExtractReportDao bean as the
			// extraction report.
			String jrxmlFile = "reports/reports/TransformReport.jrxml";

			Date now = new Date();
			List<ExtractReportDao> repList = new ArrayList<ExtractReportDao>();
			ExtractReportDao rep = new ExtractReportDao();
			rep.setExtractDB(getMongoDB());
			rep.setCreatedOn(now);
			rep.setCollectionTypes(collectionTypes);
			rep.setCollTotal(collectionTotal);
			rep.setLoadTotal(loadCollTypeTotal);
			rep.setLoadTypes(loadTypes);
			repList.add(rep);
			JRBeanCollectionDataSource beanCollectionDataSource = new JRBeanCollectionDataSource(repList, true);
			JaspReport jasperRep = new JaspReport();
			JasperPrint jasperPrint= jasperRep.generate(jrxmlFile, entityCount,beanCollectionDataSource);

			// Named like the extraction file, but with the "TransformReport_" prefix.
			String ccFileName = "TransformReport_" + getMongoDB() + "_" + fileFormatter.format(now)+ ".pdf";
			JasperExportManager.exportReportToPdfFile(jasperPrint, ccFileName);
			
			lgr.info("Transform report generated successfully:" + ccFileName);
		}catch(Exception e){
			lgr.error("Exception encountered in Report Generation:" + e.getMessage());
			e.printStackTrace();
		}
	}

	public String getMongoHost() {
		return _mongoHost;
	}

	public void setMongoHost(String _mongoHost) {
		this._mongoHost = _mongoHost;
	}

	/**
	 * Returns -1 while no port has been set.
	 */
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
	
	/**
	 * Null when no mode was given or when the given mode was not recognised.
	 */
	public ReportModes getMode() {
		return _mode;
	}

	public void setMode(ReportModes _mode) {
		this._mode = _mode;
	}

	public String getCabinetName() {
		return _cabinetName;
	}

	public void setCabinetName(String _cabinetName) {
		this._cabinetName = _cabinetName;
	}

	/**
	 * Read by the report methods only when no cabinet names are set.
	 */
	public String getWhereClause() {
		return _whereClause;
	}

	public void setWhereClause(String _whereClause) {
		this._whereClause = _whereClause;
	}

	public boolean isConsistencyCheck() {
		return _consistencyCheck;
	}

	public void setConsistencyCheck(boolean _consistencyCheck) {
		this._consistencyCheck = _consistencyCheck;
	}

	public boolean isExcludeCabinets() {
		return _bExcludeCabinets;
	}

	public void setExcludeCabinets(boolean bExcludeCabinets) {
		this._bExcludeCabinets = bExcludeCabinets;
	}

	public int getRandomCheckCount() {
		return _randomCheckCount;
	}

	public void setRandomCheckCount(int _randomCheckCount) {
		this._randomCheckCount = _randomCheckCount;
	}

	public List<String> getExcludeTypeList() {
		return excludeTypeList;
	}

	public void setExcludeTypeList(List<String> excludeTypeList) {
		this.excludeTypeList = excludeTypeList;
	}

	public List<String> getOtherTypeList() {
		return otherTypeList;
	}

	public void setOtherTypeList(List<String> otherTypeList) {
		this.otherTypeList = otherTypeList;
	}

	public int getThreadCount() {
		return _threadCount;
	}

	public void setThreadCount(int _threadCount) {
		this._threadCount = _threadCount;
	}

	/**
	 * Parses the text with Integer.parseInt. A non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	public void setThreadCount(String tc) {
		this._threadCount = Integer.parseInt(tc);
	}

	public String getSchema() {
		return _schema;
	}

	/**
	 * An empty argument leaves the current value unchanged; any other value is stored with a dot
	 * appended. A null argument throws NullPointerException from equalsIgnoreCase.
	 */
	public void setSchema(String _schema) {
		if(!_schema.equalsIgnoreCase(""))
			this._schema = _schema+".";
	}
	
	public String getMongoConnectionName() {
		return _mongoConnectionName;
	}

	public void setMongoConnectionName(String mongoConnectionName) {
		this._mongoConnectionName = mongoConnectionName;
	}

	public String getSourceConnectionName() {
		return _sourceConnectionName;
	}

	public void setSourceConnectionName(String sourceConnectionName) {
		this._sourceConnectionName = sourceConnectionName;
	}

	public String getTargetConnectionName() {
		return _targetConnectionName;
	}

	public void setTargetConnectionName(String targetConnectionName) {
		this._targetConnectionName = targetConnectionName;
	}
	
	/**
	 * Delegates to EncryptionUtils. Both init() and run() pass their passwords through here before
	 * connecting.
	 */
	public String decryptPassword(String pass){

		return EncryptionUtils.decryptPassword(pass);

	}
	/**
	 * Lists every collection name on each call and compares ignoring case, returning at the first
	 * match. A name differing only in letter case therefore counts as existing.
	 */
	public boolean collectionExists(MongoDatabase db, String collectionName) {
		MongoIterable<String> cur = db.listCollectionNames();
		for (MongoCursor<String> cursor = cur.iterator(); cursor.hasNext();) {
			String name = cursor.next();
		    if (name.equalsIgnoreCase(collectionName))
		        return true;
         }
		return false;
	}
	
	/**
	 * Copies all collection names into a list. run() uses it to detect an empty database, and the
	 * transform report iterates over it.
	 */
	public ArrayList<String> listCollectionNames(MongoDatabase db) {
		ArrayList<String> collectionNames = new ArrayList<String>();
		MongoIterable<String> cur = db.listCollectionNames();
		for (MongoCursor<String> cursor = cur.iterator(); cursor.hasNext();) {
			String name = cursor.next();
			collectionNames.add(name);
         }
		return collectionNames;
	}

}
