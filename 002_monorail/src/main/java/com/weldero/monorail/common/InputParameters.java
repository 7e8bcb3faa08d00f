/*
 * Collects the run settings of a content migration into one mutable object: target JDBC details,
 * Mongo connection values, source and target store names, loaded storage and settings property
 * files, a filtering clause, and tuning numbers such as thread, batch and fetch size.
 * parseParameter first loads an optional defaults properties file, named by the options.default
 * system property, through parseParameters, then walks the command-line arguments, so a flag given
 * on the command line replaces the value taken from the file. validate checks the collected
 * values, prints every missing one and returns false if any is missing; the Mongo values are
 * required only for the modes other than full. toString and printParam give a log summary that
 * masks the target password unless show.password is set.
 */
package com.weldero.monorail.common;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class InputParameters {
	private final static Logger lgr = Logger.getLogger(InputParameters.class);
	public static final String MODE_FULL_STR = "full";
	public static final String MODE_PARTIAL_READ_STR = "read";
	public static final String MODE_PARTIAL_WRITE_STR = "update";
	public static final String MODE_PARTIAL_READ_COPY_STR = "copy";
	public static final String MODE_COPY_NO_TRG_FILESTORE = "copy_no_filestore";
	public static final String MODE_COMPARE_SIZE = "compare";
	public static final String MODE_RESTART = "restart";
	/**
	 * Name of the system property whose value is the path of the defaults properties file read
	 * before the command line.
	 */
	private static final String OPT_DEFAULTS = "options.default";
	/**
	 * System property that, when set to TRUE in any letter case, makes toString print the target
	 * password in clear text.
	 */
	private static final String SHOW_PASSWORD = "show.password";
	public static final String DECOMPRESS_PATH_KEY = "src.decompress.exe.path";	

	/**
	 * Public and non-final, so any code can reassign these strings; nothing in this class reads
	 * them.
	 */
	public static String SOURCE_MODE = "src", TARGET_MODE = "trg";

	private String _targetJdbcDriver;
	private String _targetJdbcConnection;
	private String _targetJdbcUsername;
	private String _targetJdbcPassword;
	private String _sourceStore;
	private String _targetStore;
	
	//For De-compress repository details
	private String repoName;
	private String repoUser;
	private String repoPassword;

	//Optional field for new Jdbc Target Details
	private String _optionalTargetJdbcDriver;
	private String _optionalTargetJdbcConnection;
	private String _optionalTargetJdbcUsername;
	private String _optionalTargetJdbcPassword;

	String _mongoHost = null;
	/**
	 * -1 marks the port as unset; validate rejects it for the modes that need Mongo.
	 */
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;

	/**
	 * Holds the loaded contents of the storage parameter file, not its path; it stays null until a
	 * file loads.
	 */
	private Properties _storageParamFile;
	/**
	 * Created up front so settings files can be loaded into it one after another; it stays empty
	 * when no settings file is given.
	 */
	private Properties _settingFiles = new Properties();

	/**
	 * Either empty or a schema name ending in a dot, as built by setDbSchema.
	 */
	private String _dbSchema = "";
	/**
	 * Either empty or a clause starting with " and ", as built by setWhereClause; the
	 * content-clause handling tests it for emptiness.
	 */
	private String _whereClause = "";
	/**
	 * Set to true when a content-where option supplies the clause.
	 */
	private Boolean isContentWhereClause = false;
	/**
	 * These defaults apply when neither the defaults file nor the command line sets the value.
	 */
	private int _threadCount = 10;
	private String _mode = null;
	private int _batchSize = 100;
	private String _storageID;
	private boolean _isS3Path = false;
	private String copyStatus = "extracted";
	private String targetStoreType = null;
	private boolean isLinuxOS = false;
	private int fetchSize = 5000;
	private boolean isDecompressRequired = false;
	private boolean reUseDataTicket = false;

	/**
	 * Keeps the defaults file contents, or null when the options.default property is unset.
	 */
	private Properties _paramPropsFile;
	/**
	 * Set to true only by the optional target connection option.
	 */
	private boolean isOptionalTargetUsed = false;
	private String gcsFolderPrefix = "";

	/**
	 * Fills the fields in two passes: the defaults file, then the arguments. A failure reading the
	 * defaults file ends the process with status 1, while an error inside parseParameters is only
	 * logged, keeping whatever was set before it. In the argument loop each option that takes a
	 * value reads it with args[++ix], so the value is not examined as an option on the next turn.
	 * Unrecognised arguments are passed over silently.
	 */
	protected void parseParameter(String[] args) {
		try {
			// Load the defaults file named by the options.default system property, if any
			_paramPropsFile = getDefaultOptions();
		} catch (IOException e) {
			System.err.println("Error reading the default options file");
			System.exit(1);
		}

		// Without the system property there is no file, this step is skipped, and the command line
		// alone must supply the required values.
		if (_paramPropsFile != null) {
			try {
				parseParameters(_paramPropsFile);
			} catch (Exception exe) {
				lgr.error("Exception encountered " + exe.getMessage());
			}
		}
		try {

			// Parse command-line options
			for (int ix = 0; ix < args.length; ix++) {
				// Options match by exact, case-sensitive string equality; for example -TD is not
				// recognised and is ignored.
				if (args[ix].equals("-td") || args[ix].equals("--target-driver")) {
					setTargetJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
					setTargetJdbcConnection(args[++ix]);
				} else if (args[ix].equals("-tu") || args[ix].equals("--target-user")) {
					setTargetJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-tp") || args[ix].equals("--target-password")) {
					setTargetJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-mo") || args[ix].equals("--mode")) {
					setMode(args[++ix]);
				} else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
					setMongoHost(args[++ix]);
				} else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
					// Integer.parseInt throws NumberFormatException on a non-numeric port such as
					// 27017x, which the catch below turns into exit status 1.
					setMongoPort(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
					setMongoDB(args[++ix]);
				} else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
					setMongoUser(args[++ix]);
				} else if (args[ix].equals("-mpa") || args[ix].equals("-mpw") || args[ix].equals("--mongo-password")) {
					setMongoPassword(args[++ix]);
				} else if (args[ix].equals("-sfs") || args[ix].equals("--source-store")) {
					setSourceStore(args[++ix]);
				} else if (args[ix].equals("-tfs") || args[ix].equals("--target-store")) {
					setTargetStore(args[++ix]);
				} else if (args[ix].equals("-bs") || args[ix].equals("--batch-size")) {
					setBatchSize(args[++ix]);
				} else if (args[ix].equals("-cwh") || args[ix].equals("--content-where-clause")) {
					if (getWhereClause().equals("")) {
						setWhereClause(args[++ix]);
						setIsContentWhereClause(true);
					}
				} else if (args[ix].equals("-swh") || args[ix].equals("--sysobject-where-clause")) {
					// Given a non-blank value, setWhereClause replaces any earlier clause here,
					// while the content flag is left as it was.
					setWhereClause(args[++ix]);
				} else if (args[ix].equals("-spf") || args[ix].equals("--storage-param-file")) {
					setStorageParamFile(args[++ix]);
				} else if (args[ix].equals("-sf") || args[ix].equals("--settings-file")) {
					setSettingFiles(args[++ix]);
				} else if (args[ix].equals("-th") || args[ix].equals("--thread-count")) {
					setThreadCount(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-ds") || args[ix].equals("--db-schema")) {
					setDbSchema(args[++ix]);
				} else if (args[ix].equals("-s3p") || args[ix].equals("--s3-path")) {
					// -s3p, -los, -dc and -rd are switches without a value, so ix advances by one
					// only.
					setIsS3Path(true);
				} else if (args[ix].equals("-cs") || args[ix].equals("--copy-status")) {
					setCopyStatus(args[++ix]);
				} else if (args[ix].equals("-tst") || args[ix].equals("--target-store-type")) {
					setTargetStoreType(args[++ix]);
				} else if (args[ix].equals("-los") || args[ix].equals("--linux-os")) {
					setLinuxOS();
				} else if (args[ix].equals("-fs") || args[ix].equals("--fetch-size")) {
					setFetchSize(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-dc") || args[ix].equals("--de-compress")) {
					setDecompressRequired(true);
				} else if (args[ix].equals("-rd") || args[ix].equals("--reuse-data-ticket")) {
					setReUseDataTicket(true);
				} else if (args[ix].equals("-rn") || args[ix].equals("--repository-name")) {
					setRepoName(args[++ix]);
				} else if (args[ix].equals("-ru") || args[ix].equals("--repository-user")) {
					setRepoUser(args[++ix]);
				} else if (args[ix].equals("-rp") || args[ix].equals("--repository-password")) {
					setRepoPassword(args[++ix]);
				} else if (args[ix].equals("-gfp") || args[ix].equals("--gcs-folder-prefix")) {
					setGcsFolderPrefix(args[++ix]);
				} else if (args[ix].equals("-otd") || args[ix].equals("--optional-target-driver")) {
					set_optionalTargetJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-otc") || args[ix].equals("--optional-target-connection")) {
					set_optionalTargetJdbcConnection(args[++ix]);
					// Only the connection option marks the optional target as used; the driver,
					// user and password options just store their values.
					setOptionalTargetUsed(true);
				} else if (args[ix].equals("-otu") || args[ix].equals("--optional-target-user")) {
					set_optionalTargetJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-otp") || args[ix].equals("--optional-target-password")) {
					set_optionalTargetJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					// Help prints the usage and stops parsing, so arguments after -h are not read;
					// the process itself is not ended here.
					printUsage();
					return;
				}
			}
		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
			exe.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Copies known keys from a properties object into the fields. The four target JDBC keys and
	 * the two store keys are set unconditionally, so a missing key stores null, because
	 * Properties.getProperty returns null for an absent key; the optional keys further down are
	 * applied only when present, keeping the field defaults otherwise. Exceptions such as
	 * NumberFormatException from a bad mongo-port, thread-count or batch-size propagate to the
	 * caller.
	 */
	public void parseParameters(Properties props) throws Exception {
		setTargetJdbcDriver(props.getProperty("target-driver"));
		setTargetJdbcConnection(props.getProperty("target-connection"));
		setTargetJdbcUsername(props.getProperty("target-user"));
		setTargetJdbcPassword(props.getProperty("target-password"));
		// A file without a mode key leaves the mode to the command line, which is parsed later, so
		// the Mongo keys are then read as well.
		if (props.containsKey("mode"))
			setMode(props.getProperty("mode"));
		// setMode has lowercased the mode, so a file value READ reaches here as read; the
		// case-insensitive comparisons accept either form.
		if (getMode() == null || getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_READ_STR)
				|| getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_WRITE_STR)
				|| getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_READ_COPY_STR)
				|| getMode().equalsIgnoreCase(InputParameters.MODE_RESTART)
				|| getMode().equalsIgnoreCase(InputParameters.MODE_COMPARE_SIZE)) {
			// Mongo keys are read from the file for the modes that need Mongo (all but full), and
			// when the mode is not yet known.
			setMongoHost(props.getProperty("mongo-host"));
			// Without this key the port keeps its -1 default, which validate treats as not given.
			if (props.containsKey("mongo-port"))
				setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
			setMongoDB(props.getProperty("mongo-db"));

			setMongoUser(props.getProperty("mongo-user"));
			setMongoPassword(props.getProperty("mongo-password"));
		}
		setSourceStore(props.getProperty("source-store"));
		setTargetStore(props.getProperty("target-store"));
		if (props.containsKey("storage-param-file"))
			setStorageParamFile(props.getProperty("storage-param-file"));
		if (props.containsKey("settings-file"))
			setSettingFiles(props.getProperty("settings-file"));

		if (props.containsKey("thread-count"))
			setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
		if (props.containsKey("batch-size"))
			setBatchSize(props.getProperty("batch-size"));
		// The sysobject clause is applied first, so when both keys are present it wins and the
		// content key is skipped, unless the sysobject value is blank and setWhereClause ignores
		// it.
		if (props.containsKey("sysobject-where-clause"))
			setWhereClause(props.getProperty("sysobject-where-clause"));
		if (props.containsKey("content-where-clause") && getWhereClause().equals("")) {
			setWhereClause(props.getProperty("content-where-clause"));
			setIsContentWhereClause(true);
		}
		if (props.containsKey("db-schema"))
			setDbSchema(props.getProperty("db-schema"));
		if (props.containsKey("target-store-type"))
			setTargetStoreType(props.getProperty("target-store-type"));
		// Unlike -h on the command line, a help key only prints the usage; this method and the
		// later command-line pass both go on.
		if (props.containsKey("help"))
			printUsage();
	}

	/**
	 * Returns null when the options.default system property is unset; otherwise reads the named
	 * file through PropertyUtility, and an IOException from here makes parseParameter exit with
	 * status 1.
	 */
	private static Properties getDefaultOptions() throws IOException {
		String val = System.getProperty(OPT_DEFAULTS);
		if (null == val)
			return null;

		return PropertyUtility.readFromFile(val);
	}

	/**
	 * Writes the option summary to standard error; it covers the main options only, not the
	 * optional-target, repository, GCS and other switches handled in parseParameter.
	 */
	protected void printUsage() {
		System.err.println("Content Migrator Parameters:");
		System.err.println(
				"-td  (--target-driver) <driver class>         [MANDATORY] : Target JDBC driver to use for connection.");
		System.err.println(
				"-tc  (--target-connection) <connect string>   [MANDATORY] : Target JDBC connection string.");
		System.err.println(
				"-tu  (--target-user) <username>               [MANDATORY] : Target docbase owner username.");
		System.err.println(
				"-tp  (--target-password) <password>           [MANDATORY] : Target docbase owner password.");
		System.err.println("-mh  (--mongo-host)                           [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port)                           [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db)                             [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user)                           [MANDATORY] : Mongo DB User name");
		System.err.println("-mpa (--mongo-password)                       [MANDATORY] : Mongo DB User password");
		System.err.println("-sfs (--source-store) <store name>            [MANDATORY] : Source store name.");
		System.err.println("-tfs (--target-store) <store name>            [MANDATORY] : Target store name.");
		System.err.println(
				"-sf  (--settings-file)< file path>             [OPTIONAL]  : File extension Mapping.");
		System.err.println("-mo  (--mode) <mode>                          [MANDATORY] : Valid values of Mode are full/read/update");
		System.err.println("-spf (--storage-param-file)                   [MANDATORY] : Source and target storage parameter file");
		System.err.println("-bs  (--batch-size) <number>                  [OPTIONAL]  : Size of a batch. Default Size is 2000.");
		System.err.println("-cwh (--content-where-clause)                 [OPTIONAL]  : Content Where sql clause to migrate specific files. e.g. (r_object_id = '060004d28000b94b')");
		System.err.println(
				"-swh (--sysobject-where-clause)               [OPTIONAL]  : Sysobject Where sql clause to migrate specific files. e.g. (i_cabinet_id = '0c0004d28000b94b' and a_storage_type='filestore_01')");
		System.err.println("-ds  (--db-schema)                            [OPTIONAL]  : dbSchema to connect with db");
		System.err.println("-h   (--help)                                 [OPTIONAL]  : To view this help.");

	}

	/**
	 * Logs the toString summary at info level between two separator lines.
	 */
	protected void printParam() {
		lgr.info("----------------------------------------------------");
		lgr.info("Run Parameters:");
		lgr.info(this.toString());
		lgr.info("----------------------------------------------------");
	}

	@Override
	public String toString() {
		// Builds a multi-line summary of the target connection and process options; the Mongo,
		// repository and optional-target values are not included.
		StringBuffer sb = new StringBuffer();
		sb.append("\nJDBC Info:");
		sb.append("\n +--- Driver Name: " + getTargetJdbcDriver());
		sb.append("\n +--- Connection String: " + getTargetJdbcConnection());
		sb.append("\n +--- Username: " + getTargetJdbcUsername());
		// Print the password only when the show.password system property is TRUE.
		if ("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
			sb.append("\n +--- Password: " + getTargetJdbcPassword());
		else
			sb.append("\n +--- Password: *****");

		sb.append("\n");
		sb.append("\nProcess options:");
		sb.append("\n +--- Source Storage: " + getSourceStore());
		sb.append("\n +--- Target Storage: " + getTargetStore());
		// The storage parameter file is held as a loaded Properties object, so this appends its
		// toString, the key=value map, or null when no file was loaded.
		sb.append("\n +--- Storage Parameter File: " + getStorageParamFile());
		sb.append("\n +--- Batch Size: " + getBatchSize());
		sb.append("\n +--- Thread Count: " + getThreadCount());
		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Checks every required value and prints one message per missing item to standard error
	 * instead of stopping at the first, then returns false if any check failed. For example, mode
	 * read with no Mongo values prints all five Mongo messages. Mode full needs no Mongo values,
	 * and any mode other than the six constants compared here fails as invalid.
	 */
	protected boolean validate() {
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

		if (getSourceStore() == null) {
			System.err.println("Source Store name must be provided");
			ret = false;
		}

		if (getTargetStore() == null) {
			System.err.println("Target Store name must be provided");
			ret = false;
		}

		if (getStorageParamFile() == null) {
			System.err.println("Storage Param file must be provided");
			ret = false;
		}

		if (getMode() == null) {
			System.err.println("Mode must be provided");
			ret = false;
		} else {
			if (getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_READ_STR)
					|| getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_WRITE_STR)
					|| getMode().equalsIgnoreCase(InputParameters.MODE_PARTIAL_READ_COPY_STR)
					|| getMode().equalsIgnoreCase(InputParameters.MODE_RESTART)
					|| getMode().equalsIgnoreCase(InputParameters.MODE_COMPARE_SIZE)) {

				if (getMongoHost() == null) {
					System.err.println("Mongo DB Hostname must be provided!");
					ret = false;
				}
				// -1 is the field's initial value, so this detects a port that was never set; a
				// port given explicitly as -1 is rejected the same way.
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

			} else if (!getMode().equalsIgnoreCase(InputParameters.MODE_FULL_STR)) {
				System.err.println("Invalid Mode. Valid values of Mode are full/read/update");
				ret = false;
			}
		}

		return ret;
	}

	public void setTargetJdbcDriver(String targetJdbcDriver) {
		_targetJdbcDriver = targetJdbcDriver;
	}

	public String getTargetJdbcDriver() {
		return _targetJdbcDriver;
	}

	public void setTargetJdbcConnection(String targetJdbcConnection) {
		_targetJdbcConnection = targetJdbcConnection;
	}

	public String getTargetJdbcConnection() {
		return _targetJdbcConnection;
	}

	public void setTargetJdbcUsername(String targetJbdcUsername) {
		_targetJdbcUsername = targetJbdcUsername;
	}

	public String getTargetJdbcUsername() {
		return _targetJdbcUsername;
	}

	public void setTargetJdbcPassword(String targetJdbcPassword) {
		_targetJdbcPassword = targetJdbcPassword;
	}

	public String getTargetJdbcPassword() {
		return _targetJdbcPassword;
	}

	/**
	 * Parses the text, so 250 becomes 250, while a non-numeric value throws NumberFormatException
	 * to the caller.
	 */
	public void setBatchSize(String batchSize) {
		_batchSize = Integer.parseInt(batchSize);
	}

	public int getBatchSize() {
		return _batchSize;
	}

	public String getSourceStore() {
		return _sourceStore;
	}

	public void setSourceStore(String sourceStore) {
		_sourceStore = sourceStore;
	}

	public String getTargetStore() {
		return _targetStore;
	}

	public void setTargetStore(String targetStore) {
		_targetStore = targetStore;
	}

	public Properties getStorageParamFile() {
		return _storageParamFile;
	}

	/**
	 * Replaces the storage parameters with a freshly loaded Properties object read from the given
	 * path. Read errors are logged, not thrown: if the file cannot be opened, the previous value,
	 * null at first, stays and validate then reports it; if loading fails part way, the new,
	 * partly filled object is kept.
	 */
	public void setStorageParamFile(String storageParamFile) {
		FileReader reader = null;
		try {
			reader = new FileReader(storageParamFile);
			_storageParamFile = new Properties();
			_storageParamFile.load(reader);
		} catch (IOException e) {
			lgr.error(e.getMessage(), e);
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file handle even when loading fails; an error on
			// close is only logged.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				lgr.error(e.getMessage(), e);
				e.printStackTrace();
			}
		}
	}

	public Properties getSettingFiles() {
		return _settingFiles;
	}

	/**
	 * Loads into the existing settings object instead of replacing it, so a second settings file
	 * adds to the first and overrides its matching keys; a read error is logged and keeps the keys
	 * loaded so far.
	 */
	public void setSettingFiles(String settingFiles) {
		try (FileReader reader = new FileReader(settingFiles)) {
			_settingFiles.load(reader);
		} catch (IOException e) {
			lgr.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}

	public String getStorageID() {
		return _storageID;
	}

	public void setStorageID(String storageID) {
		_storageID = storageID;
	}

	public int getThreadCount() {
		return _threadCount;
	}

	public void setThreadCount(int threadCount) {
		_threadCount = threadCount;
	}

	public String getDbSchema() {
		return _dbSchema;
	}

	/**
	 * Stores the schema with a trailing dot, e.g. dbo becomes dbo.; null resets it to the empty
	 * default.
	 */
	public void setDbSchema(String _dbSchema) {
		if (_dbSchema == null)
			this._dbSchema = "";
		else
			this._dbSchema = _dbSchema + ".";
	}

	public String getWhereClause() {
		return _whereClause;
	}

	/**
	 * Stores the clause prefixed with " and ", e.g. a_storage_type='fs1' becomes " and
	 * a_storage_type='fs1'". Null or blank input is ignored and keeps the previous clause, so the
	 * field stays empty until a non-blank clause arrives, which the content-clause checks depend
	 * on.
	 */
	public void setWhereClause(String whereClause) {
		if (whereClause != null && !whereClause.trim().equals("")) {
			_whereClause = " and " + whereClause;
		}
	}

	public String getMode() {
		return _mode;
	}

	/**
	 * Lowercases the mode; a null argument would throw NullPointerException, and parseParameters
	 * checks for the mode key first so a missing key never reaches here.
	 */
	public void setMode(String mode) {
		this._mode = mode.toLowerCase();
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

	public String getMongoUser() {
		return _mongoUsername;
	}

	public void setMongoUser(String _mongoUsername) {
		this._mongoUsername = _mongoUsername;
	}

	public String getMongoPassword() {
		return _mongoPassword;
	}

	public void setMongoPassword(String _mongoPassword) {
		this._mongoPassword = _mongoPassword;
	}

	/**
	 * Delegates to EncryptionUtils.decryptPassword; the password fields of this object are stored
	 * as given and are not passed through it in this class.
	 */
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}

	public Boolean getIsContentWhereClause() {
		return isContentWhereClause;
	}

	public void setIsContentWhereClause(Boolean isContentWhereClause) {
		this.isContentWhereClause = isContentWhereClause;
	}

	public boolean isS3Path() {
		return _isS3Path;
	}

	public void setIsS3Path(boolean isS3Path) {
		_isS3Path = isS3Path;
	}

	public String getCopyStatus() {
		return copyStatus;
	}

	public void setCopyStatus(String copyStatus) {
		this.copyStatus = copyStatus;
	}

	public String getTargetStoreType() {
		return targetStoreType;
	}

	/**
	 * Null or blank input is ignored, keeping the previous type, which is null at first.
	 */
	public void setTargetStoreType(String targetStoreType) {
		if (targetStoreType != null && targetStoreType.trim().length() > 0)
			this.targetStoreType = targetStoreType;
	}

	public boolean isLinuxOS() {
		return isLinuxOS;
	}

	/**
	 * Takes no argument and can only turn the flag on; this class offers no way to clear it once
	 * set.
	 */
	public void setLinuxOS() {
		this.isLinuxOS = true;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public boolean isDecompressRequired() {
		return isDecompressRequired;
	}

	public void setDecompressRequired(boolean isDecompressRequired) {
		this.isDecompressRequired = isDecompressRequired;
	}

	public boolean isReUseDataTicket() {
		return reUseDataTicket;
	}

	public void setReUseDataTicket(boolean reUseDataTicket) {
		this.reUseDataTicket = reUseDataTicket;
	}

	/*
	 * Repository details used for decompressing.
	 */
	public String getRepoName() {
		return repoName;
	}

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public String getRepoUser() {
		return repoUser;
	}

	public void setRepoUser(String repoUser) {
		this.repoUser = repoUser;
	}

	public String getRepoPassword() {
		return repoPassword;
	}

	public void setRepoPassword(String repoPassword) {
		this.repoPassword = repoPassword;
	}

	public String get_optionalTargetJdbcDriver() {
		return _optionalTargetJdbcDriver;
	}

	public void set_optionalTargetJdbcDriver(String _optionalTargetJdbcDriver) {
		this._optionalTargetJdbcDriver = _optionalTargetJdbcDriver;
	}

	public String get_optionalTargetJdbcConnection() {
		return _optionalTargetJdbcConnection;
	}

	public void set_optionalTargetJdbcConnection(String _optionalTargetJdbcConnection) {
		this._optionalTargetJdbcConnection = _optionalTargetJdbcConnection;
	}

	public String get_optionalTargetJdbcUsername() {
		return _optionalTargetJdbcUsername;
	}

	public void set_optionalTargetJdbcUsername(String _optionalTargetJdbcUsername) {
		this._optionalTargetJdbcUsername = _optionalTargetJdbcUsername;
	}

	public String get_optionalTargetJdbcPassword() {
		return _optionalTargetJdbcPassword;
	}

	public void set_optionalTargetJdbcPassword(String _optionalTargetJdbcPassword) {
		this._optionalTargetJdbcPassword = _optionalTargetJdbcPassword;
	}

	public boolean isOptionalTargetUsed() {
		return isOptionalTargetUsed;
	}

	public void setOptionalTargetUsed(boolean isOptionalTargetUsed) {
		this.isOptionalTargetUsed = isOptionalTargetUsed;
	}

	public String getGcsFolderPrefix() {
		return gcsFolderPrefix;
	}

	/**
	 * Null or blank input is ignored, so the prefix keeps its empty default or the last non-blank
	 * value.
	 */
	public void setGcsFolderPrefix(String gcsFolderPrefix) {
		if (gcsFolderPrefix != null && gcsFolderPrefix.trim().length() > 0)
			this.gcsFolderPrefix = gcsFolderPrefix;
	}

}
