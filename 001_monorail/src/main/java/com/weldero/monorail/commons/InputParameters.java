/*
 * Collects the settings for a source JDBC database, a target JDBC database, a MongoDB server and a
 * DFC repository, then opens and closes connections to them. Each settings group has two parse
 * overloads: one scans command-line flag/value pairs and one reads fixed keys from a Properties
 * object. The init*Connection methods can then fill gaps from connection documents stored in
 * MongoDB, looked up by the parsed connection names, so those names must be parsed first. validate
 * checks only the groups parsed from arrays. Every password setter passes its value through
 * decryptPassword, so stored fields always hold decoded text.
 */
package com.weldero.monorail.commons;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.documentum.fc.tools.RegistryPasswordUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.api.util.PropertyUtility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * This class parse the input options provided in command line. It can processed both command line options and property file options
 * For command line, arguments can short form or full form with '--' prefix e.g. --source-user 
 *
 */
public class InputParameters {
	
	String _mongoHost;
	/**
	 * The default 27017 stays unless a -mp flag, a "mongo-port" key or a stored Mongo connection
	 * document replaces it.
	 */
	int _mongoPort = 27017;
	String _mongoUser;
	String _mongoPassword;
	String _mongoDB;
	
	String _sourceJdbcDriver;
	String _sourceJdbcConnection;
	String _sourceJdbcUsername;
	String _sourceJdbcPassword;
	
	String _cabinetName;
	String _cabinetID;
	/**
	 * Starts empty rather than null, but parseParametersMisc(Properties) overwrites it with null
	 * when the where-clause key is absent.
	 */
	String _whereClause = "";
	/**
	 * Holds the schema with the trailing dot that setSchema adds, so "dbo" is stored as "dbo.";
	 * the empty default gives no prefix.
	 */
	String _schema = "";
	String _tableName;
	/**
	 * The defaults of 10 threads and 5000 per batch change only through the -th and -bs flags; no
	 * Properties overload reads them.
	 */
	int _threadCount = 10;
	
	int _batchSize = 5000;
	
	/**
	 * These names select stored connection documents in the init methods; null means that lookup
	 * is skipped.
	 */
	String _sourceConnectionName = null;
	String _mongoConnectionName = null;
	String _targetConnectionName = null;
	String _repositoryConnectionName = null;
	
	String _targetJdbcDriver = null;
	String _targetJdbcConnection = null;
	String _targetJdbcUsername = null;
	String _targetJdbcPassword = null;
	
	String _repositoryName = null;
	String _repositoryUsername = null;
	String _repositoryPassword = null;
	String _domain = null;
	
	/**
	 * Only the array overloads of the source and Mongo parsers set these flags, so validate does
	 * not check values that came only from Properties.
	 */
	boolean _validateSourceDB = false;
	boolean _validateMongoDB = false;
	
	public Properties _paramPropsFile = null;
	/*
	** Tool version.
	*/
	protected static final String TOOL_VERSION = "16.5.0";
	
	/*
	** Property for default options.
	*/
	protected static final String OPT_DEFAULTS = "options.default";
	
	/**
	 * This is a static reference to the logging facility through a Log4J2 Logger
	 */
	private static final Logger lgr = LogManager.getLogger( InputParameters.class );
	
	/**
	 * Each recognised flag consumes the next token through ++ix, so a value is never tested as a
	 * flag. Unknown tokens are skipped, and a repeated flag keeps its last value. A flag given as
	 * the last token throws ArrayIndexOutOfBoundsException. Example: {"-su", "u1", "-x",
	 * "--db-schema", "dbo"} sets the user to "u1", ignores "-x" and stores the schema as "dbo.".
	 */
	public void parseParametersSourceDB( String[] sourceDBParams )
	{
		for (int ix = 0; ix < sourceDBParams.length; ix++) {
			if (sourceDBParams[ix].equals("-sd")
				|| sourceDBParams[ix].equals("--source-driver")) {
				setSourceJdbcDriver(sourceDBParams[++ix]);
			} else if (sourceDBParams[ix].equals("-sc")
					|| sourceDBParams[ix].equals("--source-connection")) {
				setSourceJdbcConnection(sourceDBParams[++ix]);
			} else if (sourceDBParams[ix].equals("-su")
					|| sourceDBParams[ix].equals("--source-user")) {
				setSourceJdbcUsername(sourceDBParams[++ix]);
			} else if (sourceDBParams[ix].equals("-sp")
					|| sourceDBParams[ix].equals("--source-password")) {
				setSourceJdbcPassword(sourceDBParams[++ix]);
			} else if (sourceDBParams[ix].equals("-ds")|| sourceDBParams[ix].equals("--db-schema")) {
				setSchema(sourceDBParams[++ix]);
			}		
		}
		
		_validateSourceDB = true;
	}
	
	/**
	 * getProperty returns null for a missing key, so a missing key clears any earlier value.
	 * db-schema is guarded because setSchema would turn null into "null.". This overload leaves
	 * _validateSourceDB unset.
	 */
	public void parseParametersSourceDB(Properties sourcedb) {
		setSourceJdbcDriver(sourcedb.getProperty("source-driver"));
		setSourceJdbcConnection(sourcedb.getProperty("source-connection"));
		setSourceJdbcUsername(sourcedb.getProperty("source-user"));
		setSourceJdbcPassword(sourcedb.getProperty("source-password"));
		if(sourcedb.containsKey("db-schema")) {
			setSchema(sourcedb.getProperty("db-schema"));
		}
	}
	
	/**
	 * The matches are exact, so "-mp" (port) does not catch "-mpa" or "-mpw", which both set the
	 * password. A non-numeric port throws NumberFormatException.
	 */
	public void parseParametersMongo( String[] mongoParams )
	{
		for (int ix = 0; ix < mongoParams.length; ix++) {
			if (mongoParams[ix].equals("-mh")
				|| mongoParams[ix].equals("--mongo-host")) {
				setMongoHost(mongoParams[++ix]);
			} else if (mongoParams[ix].equals("-mp")
					|| mongoParams[ix].equals("--mongo-port")) {
				setMongoPort(Integer.parseInt(mongoParams[++ix]));	
			} else if (mongoParams[ix].equals("-md")
					|| mongoParams[ix].equals("--mongo-db")) {
				setMongoDB(mongoParams[++ix]);			
			} else if (mongoParams[ix].equals("-mu")
					|| mongoParams[ix].equals("--mongo-user")) {
				setMongoUser(mongoParams[++ix]);
			} else if (mongoParams[ix].equals("-mpa")
					|| mongoParams[ix].equals("-mpw")
					|| mongoParams[ix].equals("--mongo-password")) {
				setMongoPassword(mongoParams[++ix]);
			}
		}
		
		_validateMongoDB = true;
	}
	
	/**
	 * The port is guarded so the default survives a missing key; the other keys overwrite their
	 * fields with null when absent.
	 */
	public void parseParametersMongo(Properties mongodb) {
		setMongoHost(mongodb.getProperty("mongo-host"));
		if(mongodb.containsKey("mongo-port")) {
			setMongoPort(Integer.parseInt (mongodb.getProperty("mongo-port")));
		}
		setMongoDB(mongodb.getProperty("mongo-db"));
		setMongoUser(mongodb.getProperty("mongo-user"));
		setMongoPassword(mongodb.getProperty("mongo-password"));
	}
	
	/**
	 * Batch size and thread count are parsed as integers, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void parseParametersMisc( String[] miscParams )
	{
		for (int ix = 0; ix < miscParams.length; ix++) {
			if (miscParams[ix].equals("-c")
				|| miscParams[ix].equals("--cabinet-name")) {
				setCabinetName(miscParams[++ix]);
			}  else if (miscParams[ix].equals("-wh")
				|| miscParams[ix].equals("--where-clause")) {
				setWhereClause(miscParams[++ix]);
			}  else if (miscParams[ix].equals("-tn")
					|| miscParams[ix].equals("--table-name")) {
					setTableName(miscParams[++ix]);
			}  else if (miscParams[ix].equals("-bs")
					|| miscParams[ix].equals("--batch-size")) {
					setBatchSize(miscParams[++ix]);
			}  else if (miscParams[ix].equals("-th")
					|| miscParams[ix].equals("--thread-count")) {
					setThreadCount(Integer.parseInt(miscParams[++ix]));
			}
		}
	}
	
	/**
	 * Only two keys are read; table name, batch size and thread count keep their current values. A
	 * missing where-clause key replaces the "" default with null.
	 */
	public void parseParametersMisc(Properties miscs) {
		setCabinetName(miscs.getProperty("cabinet-name"));
		setWhereClause(miscs.getProperty("where-clause"));
	}
	
	public void parseParametersConnections( String[] connParams )
	{
		for (int ix = 0; ix < connParams.length; ix++) {
			if (connParams[ix].equals("-scn")
				|| connParams[ix].equals("--source-connection-name")) {
				setSourceConnectionName(connParams[++ix]);
			}  else if (connParams[ix].equals("-mcn")
				|| connParams[ix].equals("--mongo-connection-name")) {
				setMongoConnectionName(connParams[++ix]);
			}  else if (connParams[ix].equals("-tcn")
				|| connParams[ix].equals("--target-connection-name")) {
				setTargetConnectionName(connParams[++ix]);
			}  else if (connParams[ix].equals("-rcn")
				|| connParams[ix].equals("--repository-connection-name")) {
				setRepositoryConnectionName(connParams[++ix]);
			}
		}
	}
	
	/**
	 * A missing key sets that name to null, which makes the matching init*Connection lookup do
	 * nothing.
	 */
	public void parseParametersConnections(Properties conns) {
		setSourceConnectionName(conns.getProperty("source-connection-name"));
		setMongoConnectionName(conns.getProperty("mongo-connection-name"));
		setTargetConnectionName(conns.getProperty("target-connection-name"));
		setRepositoryConnectionName(conns.getProperty("repository-connection-name"));
	}
	
	/**
	 * This does not set a validation flag, so the target group is checked only when
	 * validateTargetDB is called directly.
	 */
	public void parseParametersTargetDB( String[] targetDBParams )
	{
		for (int ix = 0; ix < targetDBParams.length; ix++) {
			if (targetDBParams[ix].equals("-td")
				|| targetDBParams[ix].equals("--target-driver")) {
				setTargetJdbcDriver(targetDBParams[++ix]);
			} else if (targetDBParams[ix].equals("-tc")
					|| targetDBParams[ix].equals("--target-connection")) {
				setTargetJdbcConnection(targetDBParams[++ix]);
			} else if (targetDBParams[ix].equals("-tu")
					|| targetDBParams[ix].equals("--target-user")) {
				setTargetJdbcUsername(targetDBParams[++ix]);
			} else if (targetDBParams[ix].equals("-tp")
					|| targetDBParams[ix].equals("--target-password")) {
				setTargetJdbcPassword(targetDBParams[++ix]);
			} 		
		}
	}
	
	/**
	 * All four fields are overwritten, with null for each missing key.
	 */
	public void parseParameterTargetDB(Properties targetDB) {
		setTargetJdbcDriver(targetDB.getProperty("target-driver"));
		setTargetJdbcConnection(targetDB.getProperty("target-connection"));
		setTargetJdbcUsername(targetDB.getProperty("target-user"));
		setTargetJdbcPassword(targetDB.getProperty("target-password"));
	}
	
	/**
	 * Three spellings select the username; a later occurrence overrides an earlier one.
	 */
	public void parseParametersRepo( String[] repoParams )
	{
		for (int ix = 0; ix < repoParams.length; ix++) {
			if (repoParams[ix].equals("-rn")
				|| repoParams[ix].equals("--repository-name")) {
				setRepositoryName(repoParams[++ix]);
			} else if (repoParams[ix].equals("-ru")
					|| repoParams[ix].equals("--repository-user")
					|| repoParams[ix].equals("--repository-username")) {
				setRepositoryUsername(repoParams[++ix]);
			} else if (repoParams[ix].equals("-rp")
					|| repoParams[ix].equals("--repository-password")) {
				setRepositoryPassword(repoParams[++ix]);
			} else if (repoParams[ix].equals("-d")
					|| repoParams[ix].equals("--domain")) {
				setDomain(repoParams[++ix]);
			} 		
		}
	}
	
	/**
	 * When both username keys exist, "repository-user" is applied second and wins.
	 */
	public void parseParameterRepo(Properties repo) {
		setRepositoryName(repo.getProperty("repository-name"));
		if(repo.containsKey("repository-username")) {
			setRepositoryUsername(repo.getProperty("repository-username"));
		}
		if(repo.containsKey("repository-user")) {
			setRepositoryUsername(repo.getProperty("repository-user"));
		}
				
		setRepositoryPassword(repo.getProperty("repository-password"));
		setDomain(repo.getProperty("domain"));
	}
	
	/**
	 * Returns true when neither flag is set. validateMongoDB() is evaluated before "&& ret", so
	 * its messages are printed even after the source check has failed.
	 */
	public boolean validate()
	{
		boolean ret = true;		
		if(_validateSourceDB) {
			ret = validateSourceDB();
		}		
		
		if(_validateMongoDB) {
			ret = validateMongoDB() && ret;
		}
		
		return ret;
	}
	
	public boolean validateSourceDB()
	{
		boolean ret = true;
		
		if (getSourceJdbcDriver() == null) {
			System.err.println("Source JDBC driver must be provided");
			ret = false;
		}
		
		if (getSourceJdbcConnection() == null) {
			System.err.println("Source JDBC Connection must be provided");
			ret = false;
		}
		
		if (getSourceJdbcUsername() == null) {
			System.err.println("Source docbase owner username must be provided!");
			ret = false;
		}
		
		if (getSourceJdbcPassword() == null) {
			System.err.println("Source docbase owner password must be provided!");
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * validate never calls this; it applies the same null checks to the target group.
	 */
	public boolean validateTargetDB()
	{
		boolean ret = true;
		
		if (getTargetJdbcDriver() == null) {
			System.err.println("Target JDBC driver must be provided");
			ret = false;
		}
		
		if (getTargetJdbcConnection() == null) {
			System.err.println("Target JDBC Connection must be provided");
			ret = false;
		}
		
		if (getTargetJdbcUsername() == null) {
			System.err.println("Target docbase owner username must be provided!");
			ret = false;
		}
		
		if (getTargetJdbcPassword() == null) {
			System.err.println("Target docbase owner password must be provided!");
			ret = false;
		}
		
		return ret;
	}
	
	public boolean validateMongoDB()
	{
		boolean ret = true;
		
		if (getMongoHost() == null) {
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}
		
		// Only an explicitly set -1 fails here; the default 27017 passes.
		if (getMongoPort() == -1) {
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}
		
		if (getMongoDB() == null) {
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}
		
		if (getMongoUser() == null) {
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}
		
		if (getMongoPassword() == null) {
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Logs the run parameters.
	 */
	protected void printParam()
	{

		lgr.info("----------------------------------------------------");
		lgr.info("Run Parameters:");
		
		// The toString of the runtime object is logged as one entry between the separator lines.
		lgr.info(toString());
		
		lgr.info("----------------------------------------------------");

	}
	
	/**
	 * Get Default properties
	 * 
	 * @return	 Properties     The default properties to be loaded.
	 * 
	 * @throws IOException
	 */
	public Properties getDefaultOptions() throws IOException
	{
		// The "options.default" system property names the file to read. When it is unset, null is
		// returned and no file is read; an IOException from the read propagates.
		String val = System.getProperty(OPT_DEFAULTS);
		if (null == val) {
			return null;
		}
		return PropertyUtility.readFromFile(val);
	}
	
	/**
	 * Stored values fill only fields that are still null, so values given on the command line or
	 * in a property file take precedence. With several matching documents, the first one to supply
	 * a field keeps it. A document whose type is not "source" ends the process with exit status 1.
	 * A document without a type field throws NullPointerException. MongoException is printed and
	 * swallowed, leaving the fields as they were.
	 */
	public void initSourceConnection(MongoClient client) {
		try {
			MongoDatabase database = client.getDatabase(EMAUIConstants.EMAUI_DB);
			if(getSourceConnectionName() != null) {
				MongoCollection<Document> collection = database.getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
				// Matches documents by connection name. With no match the loop does not run and
				// every field is unchanged.
				FindIterable<Document> findIterable = collection.find(new BasicDBObject(EMAUIConstants.CONNECTION_NAME, getSourceConnectionName()));
				MongoCursor<Document> cursor = findIterable.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();
					// The type comparison ignores case, so "SOURCE" is also accepted.
					if(connection.getString("databaseConnectionType").equalsIgnoreCase("source")) {
						if(getSourceJdbcDriver() == null) {
							setSourceJdbcDriver(connection.getString("databaseDriver"));
						}
						if(getSourceJdbcConnection() == null) {
							setSourceJdbcConnection(connection.getString("databaseConnection"));
						}
						if(getSourceJdbcUsername() == null) {
							setSourceJdbcUsername(connection.getString("databaseUsername"));
						}
						if(getSourceJdbcPassword() == null) {
							setSourceJdbcPassword(connection.getString("databasePassword"));
						}
					} else {
						System.err.println("Connection Name provided is a target connection type. Please provide source connection.");
						System.exit(1);
					}				
				}
			} 
		} catch(MongoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the source and target lookups, this one overwrites host, port, user and password
	 * unconditionally, so stored values replace parsed ones and the last matching document wins.
	 * The database name is not read. A document without mongoPort yields null from getInteger, and
	 * unboxing it for setMongoPort throws NullPointerException. MongoException is printed and
	 * swallowed.
	 */
	public void initMongoConnection(MongoClient client) {
		try {
			MongoDatabase database = client.getDatabase(EMAUIConstants.EMAUI_DB);
			if(getMongoConnectionName() != null) {
				MongoCollection<Document> collection = database.getCollection(EMAUIConstants.EMAUI_MONGO_CONNECTION);
				FindIterable<Document> findIterable = collection.find(new BasicDBObject(EMAUIConstants.CONNECTION_NAME, getMongoConnectionName()));
				MongoCursor<Document> cursor = findIterable.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();					
						setMongoHost(connection.getString("mongoHost"));						
						setMongoPort(connection.getInteger("mongoPort"));						
						setMongoUser(connection.getString("mongoUsername"));						
						setMongoPassword(connection.getString("mongoPassword"));						
				}
			} 
		} catch(MongoException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs two lookups in one try, first for the target database and then for the repository, so a
	 * MongoException in the first skips the second. Only fields that are still null are filled,
	 * and the first document that supplies a field keeps it. A type other than "target" (case
	 * ignored) exits with status 1. A missing type field throws NullPointerException.
	 */
	public void initTargetConnection(MongoClient client) {
		try {
			MongoDatabase database = client.getDatabase(EMAUIConstants.EMAUI_DB);
			if(getTargetConnectionName() != null) {
				MongoCollection<Document> collection = database.getCollection(EMAUIConstants.EMAUI_DB_CONNECTION);
				FindIterable<Document> findIterable = collection.find(new BasicDBObject(EMAUIConstants.CONNECTION_NAME, getTargetConnectionName()));
				MongoCursor<Document> cursor = findIterable.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();
					if(connection.getString("databaseConnectionType").equalsIgnoreCase("target")) {
						if(getTargetJdbcDriver() == null) {
							setTargetJdbcDriver(connection.getString("databaseDriver"));
						}
						if(getTargetJdbcConnection() == null) {
							setTargetJdbcConnection(connection.getString("databaseConnection"));
						}
						if(getTargetJdbcUsername() == null) {
							setTargetJdbcUsername(connection.getString("databaseUsername"));
						}
						if(getTargetJdbcPassword() == null) {
							setTargetJdbcPassword(connection.getString("databasePassword"));
						}
					} else {
						System.err.println("Connection Name provided is a source connection type. Please provide target connection.");
						System.exit(1);
					}					
				}
			} 
			
			// Repository documents come from their own collection and must also be typed "target";
			// the domain is never filled from them.
			if(getRepositoryConnectionName() != null) {
				MongoCollection<Document> collection = database.getCollection(EMAUIConstants.EMAUI_REPO_CONNECTION);
				FindIterable<Document> findIterable = collection.find(new BasicDBObject(EMAUIConstants.CONNECTION_NAME, getRepositoryConnectionName()));
				MongoCursor<Document> cursor = findIterable.iterator();
				while(cursor.hasNext()) {
					Document connection = cursor.next();
					if(connection.getString("repoConnectionType").equalsIgnoreCase("target")) {
						if(getRepositoryName() == null) {
							setRepositoryName(connection.getString("repoName"));
						}
						if(getRepositoryUsername() == null) {
							setRepositoryUsername(connection.getString("repoUsername"));
						}
						if(getRepositoryPassword() == null) {
							setRepositoryPassword(connection.getString("repoPassword"));
						}
					} else {
						System.err.println("Connection Name provided is a source connection type. Please provide target connection.");
						System.exit(1);
					}
				}
			} 
		} catch(MongoException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the current host, port, user and password fields, so call it after parsing and any
	 * initMongoConnection call have set them; the database name is not passed.
	 */
	public MongoClient getMongoClient() {
		return MongoDBUtil.getMongoClient(getMongoHost(), getMongoPort(), getMongoUser(), getMongoPassword());
	}
	
	/**
	 * Class.forName loads the driver class by name before DriverManager is asked for a connection.
	 * A missing class or a SQL failure is logged and null is returned, so callers must check for
	 * null. A null driver name throws NullPointerException, which is not caught. The caller owns
	 * the connection and can release it with closeDBConnection.
	 */
	public Connection getSourceDBConnection()
	{		
		Connection conn = null;
		try {
			Class.forName(getSourceJdbcDriver());
			conn = DriverManager.getConnection(getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
		} catch (ClassNotFoundException | SQLException e) {
			lgr.error("Not able to create database connection", e);
		    e.printStackTrace();
		}
		
		return conn;
	}
	
	/**
	 * Same steps as getSourceDBConnection, using the target fields; it also returns null on
	 * failure.
	 */
	public Connection getTargetDBConnection()
	{		
		Connection conn = null;
		try {
			Class.forName(getTargetJdbcDriver());
			conn = DriverManager.getConnection(getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
		} catch (ClassNotFoundException | SQLException e) {
			lgr.error("Not able to create database connection", e);
		    e.printStackTrace();
		}
		
		return conn;
	}
	
	/**
	 * Creates a new DfClient on every call. The user is always set, while password and domain are
	 * set only when present. DfException from newSession propagates, and the caller owns the
	 * session until closeRepoConnection.
	 */
	public IDfSession getDctmSession() throws DfException {		
		IDfClient dfClient  = new DfClient();         
		IDfLoginInfo loginInfoObj = new  DfLoginInfo();      
		loginInfoObj.setUser( getRepositoryUsername() );     
		if(getRepositoryPassword() != null)
			loginInfoObj.setPassword( getRepositoryPassword() );		
		if(getDomain() != null) 		
			loginInfoObj.setDomain(getDomain());		
		return dfClient.newSession( getRepositoryName(), loginInfoObj ); 
	}
	
	/**
	 * Null and already-closed connections are ignored. A SQLException is logged and printed, never
	 * rethrown.
	 */
	public void closeDBConnection(Connection conn)
	{
		try {
			if (null != conn && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			lgr.warn("Not able to close the database connection", e);
		    e.printStackTrace();
		}
	}
	
	/**
	 * Only a connected session is disconnected; a DfException is logged and not rethrown.
	 */
	public void closeRepoConnection(IDfSession session) {
		try {
			if (null != session && session.isConnected()) {
				session.disconnect();
			}
		} catch (DfException e) {
			lgr.warn("Not able close the dfc session", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * A null client is ignored.
	 */
	public void closeMongoClient(MongoClient client) {
		if(null != client) {
			client.close();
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
		// Decoded on every set, so the getter returns decoded text whether the value came from a
		// flag, a key or a stored document.
		this._sourceJdbcPassword = decryptPassword(_sourceJdbcPassword);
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
		this._targetJdbcPassword = decryptPassword(_targetJdbcPassword);
	}

	public String getRepositoryName() {
		return _repositoryName;
	}

	public void setRepositoryName(String _repositoryName) {
		this._repositoryName = _repositoryName;
	}

	public String getRepositoryUsername() {
		return _repositoryUsername;
	}

	public void setRepositoryUsername(String _repositoryUsername) {
		this._repositoryUsername = _repositoryUsername;
	}

	public String getRepositoryPassword() {
		return _repositoryPassword;
	}

	public void setRepositoryPassword(String _repositoryPassword) {
		this._repositoryPassword = decryptPassword(_repositoryPassword);
	}

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String _domain) {
		this._domain = _domain;
	}

	public String getCabinetName() {
		return _cabinetName;
	}

	public void setCabinetName(String _cabinetName) {
		this._cabinetName = _cabinetName;
	}
	
	public String getWhereClause() {
		return _whereClause;
	}

	public void setWhereClause(String whereClause) {
		this._whereClause = whereClause;
	}

	public String getMongoUser() {
		return _mongoUser;
	}

	public void setMongoUser(String _mongoUser) {
		this._mongoUser = _mongoUser;
	}

	public String getMongoPassword() {
		return _mongoPassword;
	}

	public void setMongoPassword( String _mongoPassword ) {
		this._mongoPassword = decryptPassword( _mongoPassword );
	}
	
	/**
	 * Chooses by prefix: "DM_ENCR=" values are decrypted through RegistryPasswordUtils, "DM_ENUI="
	 * values are Base64-decoded, and anything else, including null, is returned unchanged.
	 */
	public String decryptPassword(String password) {
		if(null != password) {
			if(password.startsWith("DM_ENCR=")) {
				// The prefix is stripped before decrypting. If decryption throws DfException,
				// control falls through and the stripped text is returned instead of the original
				// value.
				password = password.substring("DM_ENCR=".length());			
				try {
					return RegistryPasswordUtils.decrypt(password);
				} catch (DfException e) {
					e.printStackTrace();
				}
			} else if(password.startsWith("DM_ENUI=")) {				
				password = password.substring("DM_ENUI=".length());
				Base64.Decoder decoder = Base64.getDecoder();
				// Example: "DM_ENUI=YWJj" becomes "abc". Invalid Base64 throws
				// IllegalArgumentException, and the bytes become a String in the platform default
				// charset.
				password = new String(decoder.decode(password));
			}			
		} 
		return password;
	}

	public String getSchema() {
		return _schema;
	}

	public void setSchema(String _schema) {
		// Example: "dbo" is stored as "dbo.". A null argument is stored as "null.", which is why
		// the Properties overload checks the key first.
		this._schema = _schema + ".";
	}

	public String getSourceConnectionName() {
		return _sourceConnectionName;
	}

	public void setSourceConnectionName(String _sourceConnectionName) {
		this._sourceConnectionName = _sourceConnectionName;
	}

	public String getMongoConnectionName() {
		return _mongoConnectionName;
	}

	public void setMongoConnectionName(String _mongoConnectionName) {
		this._mongoConnectionName = _mongoConnectionName;
	}

	public String getTargetConnectionName() {
		return _targetConnectionName;
	}

	public void setTargetConnectionName(String _targetConnectionName) {
		this._targetConnectionName = _targetConnectionName;
	}

	public String getRepositoryConnectionName() {
		return _repositoryConnectionName;
	}

	public void setRepositoryConnectionName(String _repositoryConnectionName) {
		this._repositoryConnectionName = _repositoryConnectionName;
	}
	
	/**
	 * A non-numeric string throws NumberFormatException. There is no range check, so zero or
	 * negative sizes are accepted.
	 */
	public void setBatchSize(String _bacthSize) {
		this._batchSize = Integer.parseInt(_bacthSize);
	}
	
	public int getBatchSize() {
		return _batchSize;		
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String _tableName) {
		this._tableName = _tableName;
	}

	public int getThreadCount() {
		return _threadCount;
	}

	/**
	 * Not range-checked, so zero or negative counts are stored as given.
	 */
	public void setThreadCount(int _threadCount) {
		this._threadCount = _threadCount;
	}	

}
