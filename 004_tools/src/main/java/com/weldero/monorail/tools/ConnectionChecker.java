/*
 * Checks that every endpoint a migration run needs is reachable before the run starts: MongoDB,
 * the source and target JDBC databases, the repository, and optionally a pair of filestore paths.
 * Settings come first from an optional defaults properties file and then from the command-line
 * arguments, through the inherited parse helpers plus the two filestore paths handled here. run
 * validates the settings, tries each endpoint in its own try block so one failure does not skip
 * the rest, and adds each failure to errorList. It then logs a numbered summary of those failures,
 * or a no-errors banner.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoIterable;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionChecker extends InputParameters {

	/**
	 * Name of the JVM system property holding the path of a properties file;
	 * parseParameters(String[]) reads that file before the arguments.
	 */
	public static final String OPT_DEFAULTS = "options.default";
	/**
	 * System property that, when equal to "true" in any letter case, makes toString print
	 * passwords instead of asterisks.
	 */
	static final String SHOW_PASSWORD = "show.password";
	/**
	 * Both filestore paths stay null unless given, and validate requires both or neither of them.
	 */
	String sourceFilestorePath=null;
	String targetFilestorePath=null;
	 /**
	  * Failure messages collected by run and printed in its summary; nothing clears it, so calling
	  * run twice on one instance reports earlier failures again.
	  */
	 List<String> errorList = new ArrayList<String>();


	Logger lgr = LogManager.getLogger(this.getClass().getName());
	
	/**
	 * Leaves every setting unset; parseParameters must be called before run, or validate fails.
	 */
	public ConnectionChecker () {
	}
	

	public ConnectionChecker(String[] args) {
		parseParameters(args);
	}
	
	public ConnectionChecker(Properties props) {
		parseParameters(props);
	}

	/**
	 * Builds the checker from the arguments and runs every check; a check failure is only logged
	 * and does not change the process exit status.
	 */
	public static void main(String args[]) {
		
		ConnectionChecker checker = new ConnectionChecker(args);
		checker.run();

	}// main

	/**
	 * Reads the defaults file first, then the arguments, so a path flag given on the command line
	 * replaces the same path from the file.
	 */
	public void parseParameters(String[] args) {
		String propsFile = System.getProperty(OPT_DEFAULTS);

		if (propsFile !=null) {
			Properties props =  PropertyUtility.readFromFile(propsFile);
			parseParameters(props);
		}
			
		parseParametersSourceDB(args);
		parseParametersMongo(args);
		parseParametersTargetDB(args);
		parseParametersRepo(args);
		parseParametersConnections(args);
		

			try {
			
			// Only the filestore and help flags are handled in this loop; any other token is
			// skipped, and a flag's value is consumed by advancing i past it.
			for (int i=0; i<args.length; i++) {
				
					// If a path flag is the last argument, args[++i] throws
					// ArrayIndexOutOfBoundsException; the catch below prints usage and exits with
					// status 1.
					if ( args[i].equals("-sf") || args[i].equals("--source-filepath") ) setSourceFilestorePath(args[++i]);
					else if ( args[i].equals("-tf") || args[i].equals("--target-filepath") ) setTargetFilestorePath(args[++i]);					
					else if ( args[i].equals("-h") || args[i].equals("--help") ) { printUsage(); System.exit(0);}
					
				
					
			} // end for loop


		} // end try
		catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters " + exc.getMessage());
			printUsage();
			System.exit(1);
		}
		
	}
	
	/**
	 * Unlike the argument version, a bad parameter here is only reported and does not exit the
	 * process.
	 */
	public void parseParameters(Properties props)  {
		parseParametersSourceDB(props);
		parseParametersMongo(props);
		parseParameterTargetDB(props);
		parseParameterRepo(props);
		parseParametersConnections(props);
		

		try {
			
			// getProperty returns null for a missing key, so a file without these keys clears any
			// path set earlier.
			setSourceFilestorePath(props.getProperty("source-filepath"));
			setTargetFilestorePath(props.getProperty("target-filepath"));
					
			// Only the presence of the "help" key matters; its value is ignored.
			if  (props.containsKey("help") ) { printUsage(); System.exit(0);}
			
		}
		catch (Exception exe)
		{
			System.err.println("ERROR: Invalid parameters " + exe.getMessage());
		}
	}


	public void printUsage() {
		System.err.println("ConnectionChecker Parameters:" );
		System.err.println("-sd  (--source-driver) <driver class>         [MANDATORY] : Source JDBC driver to use for connection");
		System.err.println("-sc  (--source-connection) <connect string>   [MANDATORY] : Source JDBC connection string");
		System.err.println("-su  (--source-user) <username>               [MANDATORY] : Source JDBC username");
		System.err.println("-sp  (--source-password) <password>           [MANDATORY] : Source JDBC password");
		System.err.println("-sf  (--source-filepath) <filepath>           [OPTIONAL]  : Source Filestore shared filepath");
		System.err.println("-scn (--source-connection-name)               [OPTIONAL]  : Connection name with all source credential");
		System.err.println("-rn  (--repository-name) <repo name>          [MANDATORY] : Name of target repository");
		System.err.println("-ru  (--repository-user) <username>           [MANDATORY] : Repository username");
		System.err.println("-rp  (--repository-password) <password>       [MANDATORY] : Repository password");
		System.err.println("-rcn (--repository-connection-name)           [OPTIONAL]  : Connection name with all repository credentials");
		System.err.println("-td  (--target-driver) <driver class>         [MANDATORY] : Target JDBC driver to use for connection");
		System.err.println("-tc  (--target-connection) <connect string>   [MANDATORY] : Target JDBC connection string");
		System.err.println("-tu  (--target-user) <username>               [MANDATORY] : Target JDBC username");
		System.err.println("-tp  (--target-password) <password>           [MANDATORY] : Target JDBC password");
		System.err.println("-tf  (--target-filepath) <filepath>           [OPTIONAL]  : Target Filestore shared filepath");
		System.err.println("-tcn (--target-connection-name)               [OPTIONAL]  : Connection name with all target credential");
		System.err.println("-mh  (--mongo-host) <hostname>                [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>             [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db) <db name>                   [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user) <username>                [MANDATORY] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>            [MANDATORY] : Mongo DB Password");
		System.err.println("-mcn (--mongo-connection-name)             \t  [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-h   (--help)                                 [OPTIONAL]  : Show this text");

	}

	/**
	 * Every check runs even after a failure, so all missing settings are reported in one pass
	 * rather than only the first.
	 */
	@Override
	public boolean validate() {


		boolean ret = true;
		

		if ( (getMongoHost() == null) ) {
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}

		// Mongo port -1 means no port was given.
		if ( (getMongoPort() == -1)) {
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}

		if ( (getMongoDB()==null)) {
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}

		if ( (getMongoUser()==null)) {
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}

		if ((getMongoPassword()==null)) {
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}

		if ( (getSourceJdbcDriver()==null)) {
			System.err.println("Source JDBC driver name must be provided!");
			ret = false;
		}

		if ((getSourceJdbcConnection()==null)) {
			System.err.println("Source JDBC connection string must be provided!");
			ret = false;
		}

		if ((getSourceJdbcUsername()==null) ) {
			System.err.println("Source JDBC username must be provided!");
			ret = false;
		}

		if ((getSourceJdbcPassword()==null)) {
			System.err.println("Source JDBC password must be provided!");
			ret = false;
		}


		// The two filestore paths are optional as a pair. With target set and source null this
		// check fails; with source set and target null the check further down fails; with both
		// null neither fails.
		if ((getSourceFilestorePath()==null) &&  (getTargetFilestorePath()!=null)
			) {
			System.err.println("Source Filestore path must be provided!");
			ret = false;
		}


		if ( (getTargetJdbcDriver()==null)) {
			System.err.println("Target JDBC driver name must be provided!");
			ret = false;
		}

		if ((getTargetJdbcConnection()==null)) {
			System.err.println("Target JDBC connection string must be provided!");
			ret = false;
		}

		if ((getTargetJdbcUsername()==null) ) {
			System.err.println("Target JDBC username must be provided!");
			ret = false;
		}

		if ((getTargetJdbcPassword()==null)) {
			System.err.println("Target JDBC password must be provided!");
			ret = false;
		}


		if ((getSourceFilestorePath()!=null) &&  (getTargetFilestorePath()==null)
			) {
			System.err.println("Target Filestore path must be provided!");
			ret = false;
		}

		if ((getRepositoryName()==null)) {
			System.err.println("Repository name must be provided!");
			ret = false;
		}

		if ((getRepositoryUsername()==null) ) {
			System.err.println("Repository user name must be provided!");
			ret = false;
		}

		if ((getRepositoryPassword()==null)) {
			System.err.println("Repository password must be provided!");
			ret = false;
		}

		return (ret);
	}


	/**
	 * Validation happens after any connection-name initialisation, so settings filled in by the
	 * init methods count toward validate. If validation fails, usage is printed and no connection
	 * is tried and no summary is logged.
	 */
	public void run() {
		
		MongoClient client= getMongoClient();

		
		// The init methods get the Mongo client opened above whenever any one of the four
		// connection names is set; no repository init method is called here.
		if (  (getSourceConnectionName() !=null) || (getMongoConnectionName() !=null)
				|| (getTargetConnectionName() !=null) || (getRepositoryConnectionName() !=null) )  {
			initSourceConnection(client);
			initMongoConnection(client);
			initTargetConnection(client);
			
		}
		if (validate()) {
		} else {
			printUsage();
			return;
		}
		
		try {
			
			lgr.info("Run Parameters:");
			lgr.info(toString());
			
			/*
			 * Verify Mongo connection
			 */
			lgr.info("Checking MongoDB connectivity & authentication");

			try {
				

				// A second client is obtained for the check itself, inside the try, so a failure
				// here is recorded as a MongoDB connection error.
				MongoClient mongoClient = getMongoClient();
			
				lgr.info("Checking if provided MongoDB database exist");
				// Listing database names needs a round trip to the server, so it also tests
				// connectivity and authentication rather than only building a client.
				MongoIterable<String> allMongoDbs = mongoClient.listDatabaseNames();
				// The name must match exactly, with the same letter case; validate has already
				// ensured getMongoDB() is not null.
				if (StreamSupport.stream(allMongoDbs.spliterator(), false).anyMatch(name -> getMongoDB().equals(name)))
		        {
					lgr.info("MongoDB database exist:" + getMongoDB());
		        }
				else
				{	
					lgr.error("MongoDB database does NOT exist:" + getMongoDB());
					errorList.add("MongoDB database does NOT exist:" + getMongoDB());
				}
				
			} catch (Exception ex) {
				lgr.error("MongoDB exception thrown:" +ex.getMessage(), ex );
				errorList.add("MongoDB connection error." + ex.getMessage());
			}

			/*
			 * Verify Source JDBC connection & authentication
			 */
			lgr.info("Checking Source JDBC connectivity & authentication for user: " + getSourceJdbcUsername());

			Connection sourceConn = null;
			try {
				// Loading the driver class by name registers it with DriverManager; a wrong class
				// name lands in the catch as ClassNotFoundException.
				Class.forName(getSourceJdbcDriver());
				sourceConn = DriverManager.getConnection(getSourceJdbcConnection(),
						getSourceJdbcUsername(), getSourceJdbcPassword());
			} catch (Exception ex) {
				lgr.error("Source JDBC exception thrown:" +ex.getMessage(), ex );
				errorList.add("Source JDBC connection error." + ex.getMessage());
			}
			// Called whether or not the connection opened, so it receives null when getConnection
			// failed.
			closeDBConnection(sourceConn);

			/*
			 * Verify Target JDBC connection & authentication
			 */

			lgr.info("Checking Target JDBC connectivity & authentication for user: " + getTargetJdbcUsername());

			Connection targetConn = null;
			try {
				Class.forName(getTargetJdbcDriver());
				targetConn = DriverManager.getConnection(getTargetJdbcConnection(),
						getTargetJdbcUsername(), getTargetJdbcPassword());
			} catch (Exception ex) {
				lgr.error("Target JDBC exception thrown:" +ex.getMessage(), ex );
				errorList.add("Target JDBC connection error." + ex.getMessage());
			}
			closeDBConnection(targetConn);


			/*
			 * Verify Repository connection
			 */

			lgr.info("Checking Repository connectivity & authentication");
			IDfSession mainSess = null;
			try {
				IDfClient dfClient = new DfClient();
				IDfLoginInfo loginInfo = new DfLoginInfo();
				loginInfo.setUser(getRepositoryUsername());
				loginInfo.setPassword(getRepositoryPassword());
				// The domain comes from the inherited settings and is not checked by validate.
				loginInfo.setDomain(getDomain());
			
				
				mainSess = dfClient.newSession(getRepositoryName(), loginInfo);
				
			} catch (Exception ex) {
				lgr.error("Repository connection exception thrown:" +ex.getMessage(), ex );
				errorList.add("Repository connection error." + ex.getMessage());
			}
			// As with the JDBC checks, this receives null when the session could not be created.
			closeRepoConnection(mainSess);
			
			/*
			 * Verify Filestore path
			 */
			
			if ((sourceFilestorePath!=null) && (targetFilestorePath!=null)) {
				
				
				try {
				lgr.info("Checking Source filestore read access");
				// Files.isReadable and isWritable also return false for a path that does not
				// exist, so a missing path is reported as an access problem.
				if ( !(Files.isReadable(FileSystems.getDefault().getPath(sourceFilestorePath)) ))
				{
					errorList.add("Source filestore path not readable. Please check access");
				}
				lgr.info("Checking Target filestore write access");
				if ( !(Files.isWritable(FileSystems.getDefault().getPath(targetFilestorePath)) ))
				{
					errorList.add("Target filestore path not writable. Please check access");
				}
				} catch (Exception ex) {
					lgr.error("Filestore path exception thrown:" +ex.getMessage(), ex );
					errorList.add("Filestore path error." + ex.getMessage());
				}
				
				
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if(!errorList.isEmpty())
		{
			lgr.info("==================ERRORS ENCOUNTERED=======================");
			// Numbering starts at 1, so two failures log as "1: ..." and "2: ...".
			int errCount=1;
			
			for(String err:errorList)
			{
				lgr.info(errCount+": "+err);
				errCount++;
			}
			lgr.info("===========================================================");
		}
		else
		{
			lgr.info("==================NO ERRORS ENCOUNTERED=======================");
		}
		

		

	}
	
	@Override
	public String toString() {
		// Prints source, repository, target and Mongo settings in that order; the show-password
		// property is read again for each password.
		StringBuffer sb = new StringBuffer();
		sb.append("\nSource Info:");
		sb.append("\n +--- Driver Name: " + getSourceJdbcDriver() );
		sb.append("\n +--- Connection String: " + getSourceJdbcConnection() );
		sb.append("\n +--- Username: " + getSourceJdbcUsername() );
		if ("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
			sb.append("\n +--- Password: "+ getSourceJdbcPassword());
		else
			sb.append("\n +--- Password: *****");
		// A filestore path that was never given prints as "null".
		sb.append("\n +--- Filestore Path: " + getSourceFilestorePath());
		sb.append("\n");
		sb.append("\nTarget Repository Info:");
		sb.append("\n +--- Repository Name: " + getRepositoryName());
		sb.append("\n +--- Repository Username: " + getRepositoryUsername());
		if ("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
			sb.append("\n +--- Repository Password: "+ getRepositoryPassword());
		else
			sb.append("\n +--- Repository Password: *****");
		
		sb.append("\n");
		sb.append("\nTarget Info:");
		sb.append("\n +--- Driver Name: " + getTargetJdbcDriver() );
		sb.append("\n +--- Connection String: " + getTargetJdbcConnection() );
		sb.append("\n +--- Username: " + getTargetJdbcUsername() );
		if ("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
			sb.append("\n +--- Password: "+ getTargetJdbcPassword());
		else
			sb.append("\n +--- Password: *****");
		sb.append("\n +--- Filestore Path: " + getTargetFilestorePath());
		sb.append("\n");
		sb.append("\nMongo Info:");
		sb.append("\n +--- Host: " + getMongoHost() );
		sb.append("\n +--- Port: " + getMongoPort() );
		sb.append("\n +--- Username: " + getMongoUser() );
		if ( "TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
			sb.append("\n +--- Password: "+ getMongoPassword());
		else 
			sb.append("\n +--- Password: *****");

		sb.append("\n +--- Database: " + getMongoDB());
		sb.append("\n");
		
		return sb.toString();
	}


	public String getSourceFilestorePath() {
		return sourceFilestorePath;
	}
	public void setSourceFilestorePath(String sourceFilestorePath) {
		this.sourceFilestorePath = sourceFilestorePath;
	}
	public String getTargetFilestorePath() {
		return targetFilestorePath;
	}
	public void setTargetFilestorePath(String targetFilestorePath) {
		this.targetFilestorePath = targetFilestorePath;
	}


	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}



}
