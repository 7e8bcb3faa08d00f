/*
 * Checks the data staged in MongoDB against the column definitions of a target repository
 * database, and reports values that would not fit. Settings come from command-line flags or a
 * properties file and are stored in fields inherited from InputParameters. run resolves named
 * connections, validates the settings, and opens MongoDB, JDBC and repository sessions. It then
 * calls checkType for one type, or for every distinct type in the "load" collection. checkType
 * passes each column of the type's _sp and _rp tables to verifyColumn, looks up reference values
 * through verifyValues, and runs any byte-length scans last through checkStringFields. It also
 * reloads _defaultRow for each type before verifyColumn reads it.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfType;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.api.util.StorageMap;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.injector.defaults.DefaultSet;
import com.weldero.monorail.injector.defaults.DefaultValue;
import com.weldero.monorail.repositorytools.types.TypeHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/*******************************************************************************

 DataVerifier.java

 Reads from Mongo DB and verifies data against the repository. Checks all characters,
 string lengths, numerics, boolean, date, etc 

 *******************************************************************************/

public class DataVerifier extends InputParameters
{

	public final Logger LOGGER = LogManager.getLogger(getClass());
	// For Each Attribute in high-level TABLE_S and TABLE_R
	// Look for all values contained in Mongo collection which are invalid in DFC
	// Check for lengths, numeric, string, datetime

	// store values
	String _type = null;
	/**
	 * When set, each offending record's r_object_id and value are logged; otherwise only the first
	 * problem for each field is reported.
	 */
	boolean _verbose = false;
	/**
	 * Makes verifyValues return true at once, which skips the user, ACL and store lookups; the
	 * column checks in verifyColumn still run.
	 */
	boolean ignoreVerify = false;
	/**
	 * When set, string columns are collected as StringField entries and measured in encoded bytes
	 * by checkStringFields, instead of by the character-count regex query.
	 */
	boolean charSetLengthCheck = false;
	/**
	 * Name of the encoding used for byte-length scans; validate accepts only names that are keys
	 * of Charset.availableCharsets().
	 */
	String charset = "UTF-8";

	// Logging setup
	Logger lgr = LogManager.getLogger(getClass().getName());
	/**
	 * Null means every attribute is checked; otherwise checkAttribute keeps only the names that
	 * are exactly in this list.
	 */
	List<String> attrList = null;
	/**
	 * Used only for a_storage_type, to translate MongoDB values into store names before the
	 * lookup; it stays null unless a storage map is given.
	 */
	StorageMap _storageMap = null;

	/**
	 * Holds the defaults of the type currently being checked; checkType replaces it for each type,
	 * and it is null when no defaults file was found.
	 */
	DefaultSet _defaultRow;

	/**
	 * Leaves every setting at its field default, so callers must use the setters before run.
	 */
	public DataVerifier()
	{
	}

	public DataVerifier(String args[])
	{
		parseParameters(args);
	}

	public DataVerifier(Properties args)
	{
		parseParameters(args);
	}

	/**
	 * Parses the command line and runs one verification; any exit status other than the parameter
	 * errors comes from System.exit in parseParameters.
	 */
	public static void main(String[] args)
	{
		DataVerifier verifier = new DataVerifier(args);
		verifier.run();
	}

	//Private class to keep track of string fields to check
	private class StringField
	{
		/**
		 * Column name in lower case, which is also the key looked up in each MongoDB document.
		 */
		String name = null;
		/**
		 * Column width from COLUMN_SIZE, compared against the encoded byte count of each value.
		 */
		int length = -1;
		/**
		 * Set after the first oversize value, so the error line is logged once per field per scan.
		 */
		boolean problem = false;

		public StringField(String name, int length)
		{
			this.name = name;
			this.length = length;
		}

		public String getName()
		{
			return name;
		}

		public int getLength()
		{
			return length;
		}

		public boolean hasProblem()
		{
			return problem;
		}

		public void setProblem(boolean problem)
		{
			this.problem = problem;
		}

	}

	public void parseParameters(String args[])
	{
		// A properties file named by the options.default system property is applied first, so the
		// flags parsed below override it.
		String propsFile = System.getProperty("options.default");
		int ix = 0;

		if (propsFile != null)
		{
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}

		// The inherited parsers read the connection flags; the loop below handles only this tool's
		// own flags and passes over any others.
		parseParametersMongo(args);
		parseParametersSourceDB(args);
		parseParametersTargetDB(args);
		parseParametersRepo(args);
		parseParametersConnections(args);

		try
		{
			for (ix = 0; ix < args.length; ix++)
			{
				if ((args[ix].equals("-t")) || (args[ix].equals("--type")))
				{
					// Flags that take a value advance ix; a missing trailing value throws
					// ArrayIndexOutOfBoundsException, which the catch turns into usage plus exit
					// code 1.
					ix++;
					setType(args[ix]);
				}
				else if ((args[ix].equals("-v")) || (args[ix].equals("--verbose")))
				{
					setVerbose(true);
				}
				else if ((args[ix].equals("-a")) || (args[ix].equals("--attributes")))
				{
					ix++;
					setAttributeList(args[ix]);
				}
				else if ((args[ix].equals("-sm")) || (args[ix].equals("--storage-map")))
				{
					ix++;
					// The map file is read at once, so an unreadable path takes the same error
					// exit as a bad flag.
					initStorageMap(args[ix]);
				}
				else if ((args[ix].equals("-iv")) || (args[ix].equals("--ignore-verify")))
				{
					setIgnoreVerify(true);
				}
				else if ((args[ix].equals("-blt")) || (args[ix].equals("--byte-length-check")))
				{
					setCharSetLengthCheck(true);
				}
				else if ((args[ix].equals("-cs")) || (args[ix].equals("--charset")))
				{
					ix++;
					setCharset(args[ix]);
				}
				else if ((args[ix].equals("-h")) || (args[ix].equals("--help")))
				{
					printUsage();
					// Exits with status 0 straight away; any flags after -h are not processed.
					System.exit(0);
				}
			}
		}
		catch (Exception exc)
		{
			System.err.println("ERROR: Invalid parameters " + exc.getMessage());
			printUsage();
			System.exit(1);
		}
	}

	private void initStorageMap(String path) throws FileNotFoundException, IOException
	{
		_storageMap = new StorageMap(path);
	}

	/**
	 * Keys are the long flag names; for flag-style keys only their presence counts, so
	 * verbose=false still turns verbose on.
	 */
	public void parseParameters(Properties props)
	{
		try
		{
			parseParametersSourceDB(props);
			parseParameterTargetDB(props);
			parseParameterRepo(props);
			parseParametersMongo(props);
			parseParametersConnections(props);

			// Always assigned, so a file without a type key sets _type to null, which makes run
			// check every type.
			setType(props.getProperty("type"));
			if (props.containsKey("charset"))
			{
				setCharset(props.getProperty("charset"));
			}
			if (props.containsKey("verbose"))
			{
				setVerbose(true);
			}
			if (props.containsKey("attributes"))
			{
				setAttributeList(props.getProperty("attributes"));
			}
			if (props.containsKey("ignore-verify"))
			{
				setIgnoreVerify(true);
			}
			if (props.containsKey("byte-length-check"))
			{
				setCharSetLengthCheck(true);
			}
			if (props.containsKey("storage-map"))
			{
				initStorageMap(props.getProperty("storage-map"));
			}
			if (props.containsKey("help"))
			{
				printUsage();
				System.exit(0);
			}
		}
		catch (Exception exe)
		{
			// Unlike the command-line path, an error here is only printed and parsing does not
			// exit.
			System.err.println("ERROR: Invalid parameters " + exe.getMessage());
		}
	}

	public void printUsage()
	{
		System.err.println("DataVerifier Parameters:");
		System.err.println("-rn  (--repository-name) <repo name>          [MANDATORY] : Name of target repository");
		System.err.println("-ru  (--repository-user) <username>           [MANDATORY] : Repository username");
		System.err.println("-rp  (--repository-password) <password>       [MANDATORY] : Repository password");
		System.err.println("-rcn (--repository-connection-name)           [OPTIONAL]  : Connection name with all repository credentials");
		System.err.println("-td  (--target-driver) <driver class>         [MANDATORY] : Target JDBC driver to use for connection");
		System.err.println("-tc  (--target-connection) <connect string>   [MANDATORY] : Target JDBC connection string");
		System.err.println("-tu  (--target-user) <username>               [MANDATORY] : Target JDBC username");
		System.err.println("-tp  (--target-password) <password>           [MANDATORY] : Target JDBC password");
		System.err.println("-tcn (--target-connection-name)               [OPTIONAL]  : Connection name with all target credential");
		System.err.println("-ds  (--db-schema)                            [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-mh  (--mongo-host) <hostname>                [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>             [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db) <db name>                   [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user) <username>                [MANDATORY] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>            [MANDATORY] : Mongo DB Password");
		System.err.println("-mcn (--mongo-connection-name)             \t  [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-t   (--type) <target object type>            [OPTIONAL] : Target Object Type");
		System.err.println("-v   (--verbose)                              [OPTIONAL]  : Enable verbose output");
		System.err.println("-a   (--attributes)                           [OPTIONAL]  : To verify some attributes only");
		System.err.println("-sm  (--storage-map) <storage map>            [OPTIONAL]  : Storage map, include to check filestores");
		System.err.println("-cs  (--charset) <charset name>               [OPTIONAL]  : Charset to use for extended byte length checks");
		System.err.println("-blt (--byte-length-check)                    [OPTIONAL]  : TRUE = scan entire collection, use charset to verify field length");
		System.err.println("-h   (--help)                                 [OPTIONAL]  : Show this text");
	}

	@Override
	public boolean validate()
	{
		// Every check runs, so all missing settings are reported together rather than only the
		// first.
		boolean ret = true;

		if (getMongoHost() == null)
		{
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}

		// A port of -1 is treated as not provided.
		if (getMongoPort() == -1)
		{
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}

		if (getMongoDB() == null)
		{
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}

		if (getMongoUser() == null)
		{
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
		}

		if (getMongoPassword() == null)
		{
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
		}

		if (getTargetJdbcDriver() == null)
		{
			System.err.println("Target JDBC driver name must be provided!");
			ret = false;
		}

		if (getTargetJdbcConnection() == null)
		{
			System.err.println("Target JDBC connection string must be provided!");
			ret = false;
		}

		if (getTargetJdbcUsername() == null)
		{
			System.err.println("Target JDBC username must be provided!");
			ret = false;
		}

		if (getTargetJdbcPassword() == null)
		{
			System.err.println("Target JDBC password must be provided!");
			ret = false;
		}

		if (getRepositoryName() == null)
		{
			System.err.println("Repository name must be provided!");
			ret = false;
		}

		if (getRepositoryUsername() == null)
		{
			System.err.println("Repository user name must be provided!");
			ret = false;
		}

		if (getRepositoryPassword() == null)
		{
			System.err.println("Repository password must be provided!");
			ret = false;
		}

		// The charset is checked here, not in setCharset, so a bad name from either input path
		// stops run before any connection opens.
		SortedMap<String, java.nio.charset.Charset> allCharsets = java.nio.charset.Charset.availableCharsets();
		if (!allCharsets.containsKey(charset))
		{
			System.err.println(
					"Charset \"" + charset + "\" is not in the list of available charsets: " + allCharsets.keySet());
			ret = false;
		}

		return ret;
	}

	public void run()
	{
		// The MongoDB settings must be valid first, because the named connections are read through
		// a MongoDB client.
		if (!validateMongoDB())
		{
			printUsage();
			return;
		}

		MongoClient setupClient = getMongoClient();

		// resolve credentials from the named connections if any are provided
		if ((getMongoConnectionName() != null) || (getTargetConnectionName() != null)
				|| (getRepositoryConnectionName() != null))
		{
			// Runs only when at least one connection name is given, and before validate, so
			// credentials filled in from named connections count as provided.
			initMongoConnection(setupClient);
			initTargetConnection(setupClient);
		}
		// This client serves only the lookup above; a new client is opened for the checks.
		closeMongoClient(setupClient);

		// Make sure we have all of the required parameters present
		if (!validate())
		{
			printUsage();
			return;
		}

		// Open connection to MongoDB
		MongoClient mongoClient = null;
		Connection conn = null;
		IDfSession mainSess = null;
		try
		{
			mongoClient = getMongoClient();
			long start = System.currentTimeMillis();
			MongoDatabase db = mongoClient.getDatabase(getMongoDB());

			conn = getTargetDBConnection();
			// Auto-commit is switched off; the verifier itself only runs SELECT statements.
			conn.setAutoCommit(false);
			DatabaseMetaData databaseMetaData = conn.getMetaData();

			IDfClient client = new DfClient();
			IDfLoginInfo loginInfo = new DfLoginInfo();
			loginInfo.setUser(getRepositoryUsername());
			// The password is set only when one is present.
			if (getRepositoryPassword() != null)
				loginInfo.setPassword(getRepositoryPassword());
			loginInfo.setDomain(getDomain());
			mainSess = client.newSession(getRepositoryName(), loginInfo);

			// A single -t type is checked directly; otherwise the distinct values of the type
			// field in the load collection are gathered with $group.
			if (_type != null)
			{
				checkType(mainSess, db, conn, databaseMetaData, _type);
			}
			else
			{
				List<BasicDBObject> pipeline = new ArrayList<BasicDBObject>();
				pipeline.add(new BasicDBObject("$group", new BasicDBObject("_id", "$type")));

				AggregateIterable<Document> output = db.getCollection("load").aggregate(pipeline);

				for (Iterator<Document> cursor = output.iterator(); cursor.hasNext();)
				{
					Document result = cursor.next();
					// The group key is cast to String; if some load documents lack a type, the
					// null key makes startsWith throw, and the outer catch ends the remaining
					// types.
					String thisType = (String) result.get("_id");

					// Types whose names begin with an asterisk are skipped.
					if (thisType.startsWith("*"))
					{
						LOGGER.info("Skipping " + thisType + "...", null, null);
						continue;
					}

					checkType(mainSess, db, conn, databaseMetaData, thisType);
				}
			}

			long end = System.currentTimeMillis();
			// Logged at warn level, so the total time shows even when info output is filtered out.
			LOGGER.warn("Final complete: " + (end - start) + "ms", null, null);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Each resource is closed in its own try, so a failure closing one still lets the
			// others close.
			if (mainSess != null)
			{
				try
				{
					mainSess.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (mongoClient != null)
			{
				mongoClient.close();
			}
		}

	}

	/**
	 * Returns false for an unsupported driver or on any exception; it returns true otherwise, even
	 * when the type's tables are missing or bad values were logged.
	 */
	public boolean checkType(IDfSession mainSess, MongoDatabase db, Connection conn, DatabaseMetaData dmd,
			String thisType)
	{
		// Obtaining default value for the type.
		try
		{
			// Defaults come from defaults_<type>.properties; if loading fails, _defaultRow is null
			// and every column is treated as having no default.
			_defaultRow = new DefaultSet(PropertyUtility.findLoadPropertiesFile("defaults_" + thisType + ".properties"));
		}
		catch (Exception exc)
		{
			_defaultRow = null;
			LOGGER.warn("[DataVerifier] no default properties file found for type: " + thisType, null, exc);
		}

		TypeHelper typeHelper = new TypeHelper();

		try
		{
			// The MongoDB collections share their names with the target tables: <type>_sp for
			// single values and <type>_rp for repeating values.
			MongoCollection<Document> singleColl = db.getCollection(thisType + "_sp");
			MongoCollection<Document> repeatingColl = db.getCollection(thisType + "_rp");
			ArrayList<StringField> singleFieldsToCheck = new ArrayList<StringField>();
			ArrayList<StringField> repeatFieldsToCheck = new ArrayList<StringField>();

			String catalog;
			String schemaPattern;
			String tableNameS;
			String tableNameR;

			// The schema filter is chosen by a substring of the driver class name: the upper-case
			// user name for Oracle, dbo for SQL Server, and no filter for PostgreSQL. Any other
			// driver stops this type.
			if (getTargetJdbcDriver().contains("oracle"))
			{
				catalog = null;
				schemaPattern = getTargetJdbcUsername().toUpperCase();
			}
			else if (getTargetJdbcDriver().contains("sqlserver"))
			{
				catalog = null;
				schemaPattern = "dbo";
			}
			else if (getTargetJdbcDriver().contains("postgres"))
			{
				catalog = null;
				schemaPattern = null;
			}
			else
			{
				LOGGER.error("JDBC Driver type not supported: please contact ECD EMA Support email list", null, null);
				return false;
			}

			if (getTargetJdbcDriver().contains("oracle"))
			{
				// Oracle keeps unquoted identifiers in upper case, so the metadata lookup must use
				// upper-case table names there.
				tableNameS = (thisType + "_sp").toUpperCase();
				tableNameR = (thisType + "_rp").toUpperCase();
			}
			else if (getTargetJdbcDriver().contains("sqlserver") || getTargetJdbcDriver().contains("postgres"))
			{
				tableNameS = thisType + "_sp";
				tableNameR = thisType + "_rp";
			}
			else
			{
				LOGGER.error("JDBC Driver type not supported: please contact ECD EMA Support email list", null, null);
				return false;
			}

			// Step 1, compare fields in Mongo with those in the target database
			LOGGER.info("Checking property values for type: " + thisType, null, null);
			// A null column pattern returns every column of the table, and each metadata row goes
			// to verifyColumn.
			ResultSet singleMD = dmd.getColumns(catalog, schemaPattern, tableNameS, null);
			boolean bFoundS = false;
			while (singleMD.next())
			{
				bFoundS = true;

				// check all attributes, error on any mismatch
				verifyColumn(singleMD, "_sp", singleColl, _verbose, singleFieldsToCheck);
			}
			singleMD.close();

			ResultSet repeatingMD = dmd.getColumns(catalog, schemaPattern, tableNameR, null);
			boolean bFoundR = false;
			while (repeatingMD.next())
			{
				bFoundR = true;

				// check all attributes, error on any mismatch
				verifyColumn(repeatingMD, "_rp", repeatingColl, _verbose, repeatFieldsToCheck);
			}
			repeatingMD.close();

			// Both tables must report columns; otherwise only the error is logged and the
			// reference and byte-length checks are skipped.
			if ((bFoundS & bFoundR) == false)
			{
				LOGGER.error("ERROR: Type definition for type '" + thisType + "' not found in target repository!", null,
						null);
			}
			else
			{
				// Check for cross-reference issues (e.g. other tables which I might reference)
				typeHelper.setType(mainSess, thisType);
				// Only types whose root supertype is dm_sysobject get the user, ACL and store
				// reference checks below.
				typeHelper.setBaseType(mainSess, findBaseType(typeHelper.getType()));
				String baseType = typeHelper.getBaseTypeName();
				if (baseType.equals("dm_sysobject"))
				{
					if (checkAttribute("owner_name"))
					{
						// Each distinct owner name must exist in dm_user_s under the getSchema()
						// prefix; the value dm_dbo is exempt through the ignore list.
						verifyValues(conn, "owner_name", singleColl,
								"SELECT * FROM " + getSchema() + "dm_user_s WHERE user_name = ?", "dm_dbo");
					}
					if (checkAttribute("r_creator_name"))
					{
						verifyValues(conn, "r_creator_name", singleColl,
								"SELECT * FROM " + getSchema() + "dm_user_s WHERE user_name = ?", "dm_dbo");
					}
					if (checkAttribute("r_modifier"))
					{
						verifyValues(conn, "r_modifier", singleColl,
								"SELECT * FROM " + getSchema() + "dm_user_s WHERE user_name = ?", "dm_dbo");
					}
					if (checkAttribute("acl_name"))
					{
						verifyValues(conn, "acl_name", singleColl,
								"SELECT * FROM " + getSchema() + "dm_acl_s WHERE object_name = ?", "dm_dbo");
					}
					if (checkAttribute("a_storage_type"))
					{
						// "".split(",") yields a single empty string, so only an empty storage
						// value is exempt; the other values are first translated through
						// _storageMap.
						verifyValues(conn, "a_storage_type", singleColl,
								"SELECT * FROM " + getSchema() + "dm_store_s WHERE name = ?", "", _storageMap);
					}
				}

				// Check length again only if scan option set
				if (singleFieldsToCheck.size() > 0)
					checkStringFields(singleColl, singleFieldsToCheck);

				if (repeatFieldsToCheck.size() > 0)
					checkStringFields(repeatingColl, repeatFieldsToCheck);
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads every document once and checks all listed fields in that same pass. For example,
	 * "café" is 4 characters but 5 bytes in UTF-8, so it fails a width-4 column here.
	 */
	private void checkStringFields(MongoCollection<Document> coll, ArrayList<StringField> fieldsToCheck)
	{
		FindIterable<Document> documents = coll.find();
		Charset encoding = java.nio.charset.Charset.forName(charset);

		LOGGER.info("Starting Extended Byte Length Checks for " + coll.getNamespace() + ", using charset: " + charset,
				null, null);
		for (Iterator<Document> cursor = documents.iterator(); cursor.hasNext();)
		{
			Document thisObj = cursor.next();
			for (StringField thisField : fieldsToCheck)
			{
				// A value that is not a string throws ClassCastException, which ends checkType for
				// this type through its catch.
				String thisValue = (String) thisObj.get(thisField.getName());
				if (thisValue != null)
				{
					int length = thisValue.getBytes(encoding).length;
					if (length > thisField.getLength())
					{
						// Only the first oversize value of a field is logged as an error; the
						// later ones appear only in verbose output.
						if (!thisField.hasProblem())
						{
							LOGGER.error("  Problem with field: " + thisField.getName() + ", String converted to "
									+ charset + " is too long", null, null);
							thisField.setProblem(true);
						}

						if (getVerbose())
						{
							LOGGER.info("    object Id: " + thisObj.get("r_object_id") + " value: \"" + thisValue + "\"",
									null, null);
							LOGGER.info("               actual length=" + length + " max length="
									+ thisField.getLength(), null, null);
						}
					}
				}
			}
		}
	}

	private boolean verifyValues(Connection conn, String propertyName, MongoCollection<Document> coll, String query,
			String ignoreList)
	{
		// Used for lookups that need no value translation.
		return verifyValues(conn, propertyName, coll, query, ignoreList, null);
	}

	/**
	 * Gathers the distinct values of the property with $group and looks each one up with a single
	 * prepared statement. It returns false if any value is missing or on any exception.
	 */
	private boolean verifyValues(Connection conn, String propertyName, MongoCollection<Document> coll, String query,
			String ignoreList, Map<String, String> valueMap)
	{
		boolean ret = true;

		//quick return if ignore verify
		if (ignoreVerify)
			return ret;

		// Values are compared against this list after translation, so ignore entries must use
		// translated names.
		List<String> ignore = Arrays.asList(ignoreList.split(","));
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(query);

			List<BasicDBObject> pipeline = new ArrayList<BasicDBObject>();

			pipeline.add(new BasicDBObject("$group", new BasicDBObject("_id", "$" + propertyName)));

			AggregateIterable<Document> output = coll.aggregate(pipeline);

			for (Iterator<Document> cursor = output.iterator(); cursor.hasNext();)
			{
				Document result = cursor.next();
				// Documents missing the field group under a null key, and that null is looked up
				// like any other value.
				String value = (String) result.get("_id");
				// Translates a MongoDB value to its target name; values not in the map are looked
				// up unchanged.
				if ((valueMap != null) && (valueMap.containsKey(value)))
				{
					value = valueMap.get(value);
				}

				if (!ignore.contains(value))
				{
					ps.setString(1, value);
					ResultSet rs = ps.executeQuery();
					if (!rs.next())
					{
						// Missing values are logged at info level, and each distinct value is
						// reported once.
						LOGGER.info("  Property: " + propertyName + " Value: \"" + value + "\" in collection "
								+ coll.getNamespace() + " not found in target repository", null, null);
						ret = false;
					}
					rs.close();
				}
			}

			ps.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// closing the statement also closes its open result set
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Walks the superType chain up to the root. For example, a custom type under dm_document under
	 * dm_sysobject returns dm_sysobject.
	 */
	private String findBaseType(IDfType type) throws DfException
	{
		String baseType = type.getName();
		IDfType parentType = type.getSuperType();
		while (parentType != null)
		{
			baseType = parentType.getName();
			parentType = parentType.getSuperType();
		}
		return baseType;
	}

	/**
	 * Picks a check from the JDBC type of one column metadata row. Any exception is logged and
	 * swallowed, so one bad column does not stop the rest.
	 */
	private void verifyColumn(ResultSet columnMD, String suffix, MongoCollection<Document> coll, boolean bVerbose,
			List<StringField> fieldsToCheck)
	{
		try
		{
			// column name in lower case, as used in the Mongo documents
			String attrName = columnMD.getString("COLUMN_NAME").toLowerCase();
			if (checkAttribute(attrName))
			{

				LOGGER.info("Checking property: " + attrName, null, null);
				int attrType = columnMD.getInt("DATA_TYPE");
				// Per DatabaseMetaData, 1 means columnNullable; 0 (no nulls) and 2 (unknown) both
				// lead to the null check further down.
				int nulls = columnMD.getInt("NULLABLE");
				// Holds the maximum characters for string columns and the precision for numeric
				// ones. DECIMAL is split on it: width 1 is checked as a boolean, and wider columns
				// as an integer.
				int width = columnMD.getInt("COLUMN_SIZE");
				DefaultValue dv = (_defaultRow != null) ? _defaultRow.get(attrName) : null;
				// True when the default passed its check; a null value is then reported at info
				// level instead of error.
				boolean defOK = false;

				if (bVerbose)
				{
					LOGGER.debug("  Name: " + attrName + " Type: " + attrType + " Nulls: " + nulls + " Width: " + width,
							null, null);
				}

				// check datatype
				if ((attrType == Types.INTEGER) || (attrType == Types.BIGINT) || (attrType == Types.DECIMAL && width > 1))
				{
					//search for anything not numeric
					if (dv != null && dv.isOverride())
					{
						// An override default skips the data query, but the default itself is
						// still checked below.
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else
					{
						// The pattern allows only digits and minus signs, so "42" and "-7" pass
						// while "1.5" and "" are reported.
						BasicDBObject intQ = new BasicDBObject(attrName, new BasicDBObject("$not", Pattern.compile("^[-0-9]+$")));
						checkColumnData(coll, attrName, intQ, "Value is non-numeric", bVerbose);
					}

					//check default
					if (dv != null)
					{
						try
						{
							if (bVerbose)
							{
								LOGGER.info("Default value is valid", null, null);
							}
							// Numeric defaults are accepted without being parsed.
							defOK = true;
						}
						catch (Exception pe)
						{
							LOGGER.error("  Default value: " + dv.getValue() + " for field is not valid", null, pe);
						}
					}
					else
					{
						LOGGER.info("No default defined", null, null);
					}
				}
				else if (attrType == Types.FLOAT || attrType == Types.DOUBLE)
				{
					//search for anything not numeric
					if (dv != null && dv.isOverride())
					{
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else
					{
						// A sign and a signed exponent are numeric too (-2.5, 1.0E-5).
						BasicDBObject floatQ = new BasicDBObject(attrName, new BasicDBObject("$not", Pattern.compile("^-?[0-9.]+(E-?[0-9]+)?$")));
						// "3.14" and "-1.0E-5" pass. The exponent must use an upper-case E, so
						// "1e5" is reported.
						checkColumnData(coll, attrName, floatQ, "Value is non-numeric", bVerbose);
					}

					//check default
					if (dv != null)
					{
						try
						{
							if (bVerbose)
							{
								LOGGER.info("   Default value is valid", null, null);
							}
							defOK = true;
						}
						catch (Exception pe)
						{
							LOGGER.error("  Default value: " + dv.getValue() + " for field is not valid", null, pe);
						}
					}
					else
					{
						LOGGER.info("   No default defined", null, null);
					}
				}
				else if ((attrType == Types.TINYINT) || (attrType == Types.DECIMAL && width == 1) || (attrType == Types.BIT) || (attrType == Types.BOOLEAN))
				{
					//search for anything not boolean
					if (dv != null && dv.isOverride())
					{
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else
					{
						// Only the strings "0" and "1" pass, and on a boolean column (a PostgreSQL
						// boolean is reported as BIT) also the "t" and "f" that it is extracted as.
						String bools = (attrType == Types.BIT || attrType == Types.BOOLEAN) ? "^[01tf]$" : "^[01]$";
						BasicDBObject boolQ = new BasicDBObject(attrName, new BasicDBObject("$not", Pattern.compile(bools)));
						checkColumnData(coll, attrName, boolQ, " Value should be 0 or 1", bVerbose);
					}

					//check default
					if (dv != null)
					{
						// Only "0" or "1" is accepted as a default, even on columns whose data may
						// also hold t or f.
						if ("0".equals(dv.getValue()) || "1".equals(dv.getValue()))
						{
							LOGGER.info("   Default value is valid", null, null);
							defOK = true;
						}
						else
						{
							LOGGER.error("  Default value: " + dv.getValue() + " for field is not valid", null, null);
						}
					}
					else
					{
						LOGGER.info("No default defined", null, null);
					}
				}
				else if ((attrType == Types.VARCHAR) || (attrType == Types.CHAR) || (attrType == Types.NVARCHAR)
						|| (attrType == Types.LONGVARCHAR) || (attrType == Types.LONGNVARCHAR) || (attrType == Types.NCHAR))
				{
					//search for anything too long
					if (dv != null && dv.isOverride())
					{
						// With byte-length checking on, the character-count query is replaced by
						// the later scan in checkStringFields.
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else if (isCharSetLengthCheck())
					{
						//simple check, add to list for scan
						fieldsToCheck.add(new StringField(attrName, width));
					}
					else
					{
						// DOTALL lets "." match line breaks, so newlines count toward the width.
						// With a width of 3, "abc" passes and "abcd" is reported.
						BasicDBObject widthQ = new BasicDBObject(attrName,
								new BasicDBObject("$not", Pattern.compile("^.{0," + width + "}$", Pattern.DOTALL)));
						checkColumnData(coll, attrName, widthQ, "Field should not exceed " + width + " characters",
								bVerbose);
					}

					//check default
					if (dv != null)
					{
						// See if default fits the column width
						if (dv.getValue().length() <= width)
						{
							// The default is measured by String.length(), not in the configured
							// charset, even when byte-length checking is on.
							LOGGER.info("   Default value is valid", null, null);
							defOK = true;
						}
						else
						{
							LOGGER.error("  Default value: " + dv.getValue() + " for field is not valid", null, null);
						}
					}
					else
					{
						LOGGER.info("No default defined", null, null);
					}
				}
				else if ((attrType == Types.DATE) || (attrType == Types.TIMESTAMP))
				{
					if (dv != null && dv.isOverride())
					{
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else
					{
						// The pattern is anchored only at the start, so data with text after the
						// seconds still passes. The default check below uses matches(), which
						// needs the whole string to fit.
						BasicDBObject dateFormatQ = new BasicDBObject(attrName, new BasicDBObject("$not",
								Pattern.compile("^\\d\\d\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")));
						checkColumnData(coll, attrName, dateFormatQ, "Field does not match EMA data format", bVerbose);
					}

					//check default
					if (dv != null)
					{
						boolean dateMatch = Pattern.compile("^\\d\\d\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")
								.matcher(dv.getValue()).matches();
						if (dateMatch)
						{
							LOGGER.info("   Default value is valid", null, null);
							defOK = true;
						}
						else
						{
							LOGGER.error("  Default value: " + dv.getValue() + " for field is not valid", null, null);
						}
					}
					else
					{
						LOGGER.info("No default defined", null, null);
					}
				}

				// Columns that do not allow nulls are checked for records where the value is null
				// or absent.
				if (nulls != 1)
				{
					if (dv != null && dv.isOverride())
					{
						LOGGER.info("  Defaults file configured for override!", null, null);
					}
					else
					{
						// A query for null matches both explicit nulls and documents without the
						// field.
						BasicDBObject nullQ = new BasicDBObject(attrName, null);
						FindIterable<Document> nullCursor = coll.find(nullQ);
						boolean bFirst = true;
						for (Iterator<Document> cursor = nullCursor.iterator(); cursor.hasNext();)
						{
							Document doc = cursor.next();
							if (bFirst)
							{
								// The first null is logged once, downgraded to info when a valid
								// default exists.
								if (defOK)
									LOGGER.info("  Problem with field: " + attrName
											+ " value is NULL or not present, but default value is present and valid",
											null, null);
								else
									LOGGER.error("  Problem with field: " + attrName + " value is NULL or not present",
											null, null);
								bFirst = false;
							}
							// Record details are listed only in verbose mode, and only when there
							// is no valid default.
							if (!defOK && bVerbose)
								LOGGER.info("    object Id: " + doc.get("r_object_id") + " value is NULL", null, null);
						}
					}
				}
			}
			else if (bVerbose)
			{
				LOGGER.info("Skipping attribute: " + attrName, null, null);
			}
		}
		catch (Exception exc)
		{
			// The error is logged and swallowed, and the caller moves on to the next column.
			LOGGER.error("Exception processing column: " + exc.getMessage(), null, null);
			exc.printStackTrace();
		}
	}

	/**
	 * Finds the documents that match the given "bad value" query and logs the field error once,
	 * plus one line per document in verbose mode.
	 */
	private void checkColumnData(MongoCollection<Document> coll, String attrName, BasicDBObject query, String message,
			boolean bVerbose)
	{
		BasicDBList conditions = new BasicDBList();
		conditions.add(query);
		// Null or absent values are excluded here because the nullability check reports them.
		// Values stored as non-string BSON types do not match a regex, so the $not query reports
		// them too.
		conditions.add(new BasicDBObject(attrName, new BasicDBObject("$ne", null)));
		BasicDBObject qry = new BasicDBObject("$and", conditions);
		FindIterable<Document> results = coll.find(qry);
		boolean bFirst = true;
		for (Iterator<Document> cursor = results.iterator(); cursor.hasNext();)
		{
			Document doc = cursor.next();
			if (bFirst)
			{
				LOGGER.error("  Problem with field: " + attrName + ", " + message, null, null);
				bFirst = false;
			}
			if (bVerbose)
			{
				LOGGER.info("    object Id: " + doc.get("r_object_id") + " value: \"" + doc.get(attrName) + "\"", null,
						null);
			}
		}
	}

	public void setType(String type)
	{
		// Null means run checks every type found in the load collection.
		this._type = type;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		// The name is not checked here; validate rejects unknown charsets before run connects.
		this.charset = charset;
	}

	public String getType()
	{
		return this._type;
	}

	public void setVerbose(boolean verbose)
	{
		this._verbose = verbose;
	}

	public boolean getVerbose()
	{
		return this._verbose;
	}

	public boolean isCharSetLengthCheck()
	{
		return charSetLengthCheck;
	}

	public void setCharSetLengthCheck(boolean charSetLengthCheck)
	{
		this.charSetLengthCheck = charSetLengthCheck;
	}

	@Override
	public String decryptPassword(String pass)
	{
		// Passwords are decrypted through EncryptionUtils.
		return EncryptionUtils.decryptPassword(pass);
	}

	public List<String> getAttributeList()
	{
		return attrList;
	}

	public void setAttributeList(List<String> attributes)
	{
		this.attrList = attributes;
	}

	public void setAttributeList(String attributeString)
	{
		// Entries are not trimmed, so "a, b" yields " b", which never matches a column name.
		this.attrList = Arrays.asList(attributeString.split(","));
	}

	/**
	 * Matching is exact and case-sensitive; verifyColumn lowercases column names, so list entries
	 * must be in lower case.
	 */
	public boolean checkAttribute(String attrName)
	{
		if (attrList == null)
			return true;
		return attrList.contains(attrName);
	}

	public boolean isIgnoreVerify()
	{
		return ignoreVerify;
	}

	public void setIgnoreVerify(boolean ignoreVerify)
	{
		// Only verifyValues reads this flag.
		this.ignoreVerify = ignoreVerify;
	}
}
