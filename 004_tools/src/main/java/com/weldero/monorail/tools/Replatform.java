/*
 * Rewrites operating-system paths, install-home prefixes, host names and the DBMS name stored in
 * the dm_* tables of a target database so that the stored data matches a new platform. Settings
 * come from a properties file and from the command line into the fields below. run then validates
 * them, opens one JDBC connection with auto-commit off and calls the modify methods. Each modify
 * method selects the affected rows and sends every change through executeUpdate. That method
 * either writes the statement to the script file opened during parsing or executes it on the
 * shared connection, whose transaction run later commits or rolls back.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Target JDBC, Mongo and connection-name options are parsed by the superclass parsers that both
 * parseParameters overloads call first; the fields here add the platform-specific options.
 */
public class Replatform extends InputParameters {
	// Source and target OS
	String sourceOS = null;
	String targetOS = null;

	// Source and target $DM_HOME paths
	String sourceHome = null;
	String targetHome = null;

	/**
	 * Opened by run and shared by every modify method and by executeUpdate; it exists only during
	 * run, so those methods cannot work when called on their own.
	 */
	Connection conn;

	// Source and target host names
	String sourceHostnames[] = null;
	String targetHostnames[] = null;

	// Source and target database names
	String sourceDB = null;
	String targetDB = null;

	// Operating systems and operation modes
	public static final String OS_UNIX = "UNIX";
	public static final String OS_WINDOWS = "WINDOWS";
	public static final int MODE_PREVIEW = 1;
	public static final int MODE_SCRIPT = 2;
	public static final int MODE_COMMIT = 3;

	// Script formats
	public static final String SCRIPT_FORMAT_ORACLE = "plsql";
	public static final String SCRIPT_FORMAT_SQLSERVER = "sql";

	/**
	 * Stays preview unless a flag or key selects another mode; with several mode flags on the
	 * command line, the last one wins.
	 */
	int mode = MODE_PREVIEW;

	// Variables for script generation
	FileWriter sqlScript = null;
	/**
	 * In script mode this must be plsql or sql, compared ignoring case; it picks the statement
	 * terminators in executeUpdate and closeScript, and the isScriptFormat checks throw when it is
	 * null.
	 */
	String scriptFormat = null;

	/**
	 * Named after the runtime class; run raises this logger to DEBUG, so once run starts the
	 * per-row debug lines below are emitted.
	 */
	Logger lgr =  LogManager.getLogger(this.getClass().getName());

	/**
	 * Parses command-line arguments, with the defaults file named by the options.default system
	 * property applied first.
	 */
	public Replatform(String[] args) {
		parseParameters(args);
	}

	/**
	 * Takes settings only from the given properties; the options.default file is not read on this
	 * path.
	 */
	public Replatform(Properties args) {
		parseParameters(args);
	}

	/**
	 * A failure in run is printed with its stack trace and main then returns normally, so the exit
	 * status does not reflect it.
	 */
	public static void main(String[] args) {
		Replatform extr = new Replatform(args);
		try {
			extr.run();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Values from the defaults file are applied first and the arguments then overwrite them,
	 * because each option below sets its field again. An option that takes a value consumes the
	 * next element through ++ix; when that element is missing, the ArrayIndexOutOfBoundsException
	 * reaches the catch, which prints usage and exits with status 1. Unrecognised arguments pass
	 * through the loop without error, so options handled by the three superclass parsers can share
	 * the same array.
	 */
	public void parseParameters(String[] args) {
		String propsFile = System.getProperty("options.default");
		
		if(propsFile != null) {
			this.parseParameters(PropertyUtility.readFromFile(propsFile));
		}
		
		try {
			parseParametersTargetDB(args);
			parseParametersMongo(args);
			parseParametersConnections(args);
			for (int ix = 0; ix < args.length; ix++) {
				if (args[ix].equals("-sh") || args[ix].equals("--source-home")) {
					setSourceHome(args[++ix]);
					continue;
				}
				if (args[ix].equals("-th") || args[ix].equals("--target-home")) {
					setTargetHome(args[++ix]);
					continue;
				}
				if (args[ix].equals("-sd") || args[ix].equals("--source-db")) {
					setSourceDB(args[++ix]);
					continue;
				}
				if (args[ix].equals("-tdb") || args[ix].equals("--target-db")) {
					setTargetDB(args[++ix]);
					continue;
				}
				if (args[ix].equals("-so") || args[ix].equals("--source-os")) {
					setSourceOS(args[++ix]);
					continue;
				}
				if (args[ix].equals("-to") || args[ix].equals("--target-os")) {
					setTargetOS(args[++ix]);
					continue;
				}
				if (args[ix].equals("-shn") || args[ix].equals("--source-hostnames")) {
					setSourceHostnames(args[++ix]);
					continue;
				}
				if (args[ix].equals("-thn") || args[ix].equals("--target-hostnames")) {
					setTargetHostnames(args[++ix]);
					continue;
				}
				if (args[ix].equals("-pr") || args[ix].equals("--preview")) {
					setMode(MODE_PREVIEW);
					continue;
				}
				if (args[ix].equals("-co") || args[ix].equals("--commit")) {
					setMode(MODE_COMMIT);
					continue;
				}
				if (args[ix].equals("-sc") || args[ix].equals("--script")) {
					setMode(MODE_SCRIPT);
					continue;
				}
				if (args[ix].equals("-sf") || args[ix].equals("--script-format")) {
					setScriptFormat(args[++ix]);
					continue;
				}
				if (args[ix].equals("-sfi") || args[ix].equals("--script-file")) {
					// The file is created or truncated as soon as this option is parsed, before
					// validate runs; an IOException here ends in the invalid-parameters exit.
					openScriptFile(args[++ix]);
					continue;
				}
				// Help exits with status 0 at once, so options after it are never read.
				if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}

	/**
	 * Keys read with getProperty overwrite their field even when absent, setting it to null, so
	 * the defaults file has to be applied before the command line for arguments to survive. Mode
	 * keys are tested in the order preview, commit, script, so when several are present script
	 * wins, then commit. Unlike the array overload, an exception here prints usage but does not
	 * exit.
	 */
	public void parseParameters(Properties props) {
		try {
			parseParameterTargetDB(props);
			parseParametersMongo(props);
			parseParametersConnections(props);
			setSourceHome(props.getProperty("source-home"));
			setTargetHome(props.getProperty("target-home"));
			setSourceDB(props.getProperty("source-db"));
			setTargetDB(props.getProperty("target-db"));
			setSourceOS(props.getProperty("source-os"));
			setTargetOS(props.getProperty("target-os"));
			// A missing hostname key leaves the host names to the command line, and the settings
			// after it still apply.
			if(props.containsKey("source-hostnames")) setSourceHostnames(props.getProperty("source-hostnames"));
			if(props.containsKey("target-hostnames")) setTargetHostnames(props.getProperty("target-hostnames"));
			if(props.containsKey("preview")) setMode(MODE_PREVIEW);
			if(props.containsKey("commit")) setMode(MODE_COMMIT);
			if(props.containsKey("script")) setMode(MODE_SCRIPT);
			// An absent script-format key clears any format set earlier.
			setScriptFormat(props.getProperty("script-format"));
			if(props.containsKey("script-file")) openScriptFile(props.getProperty("script-file"));
			if(props.containsKey("help")) {
				printUsage();
				System.exit(0);
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
		}
	}
	
	/**
	 * Usage goes to standard error; the first block lists the target and Mongo options that the
	 * superclass parsers handle.
	 */
	private static void printUsage() {
		System.err.println("Replatform Parameters:");
		System.err.println("-td  (--target-driver) <driver class>         [MANDATORY]  : JDBC driver to use for connection");
		System.err.println("-tc  (--target-connection) <connect string>   [MANDATORY]  : JDBC connection string");
		System.err.println("-tu  (--target-user)                          [MANDATORY]  : JDBC username");
		System.err.println("-tp  (--target-password)                      [MANDATORY]  : JDBC password");
		System.err.println("-tcn (--target-connection-name)               [OPTIONAL]   : Connection name with all target credential");
		System.err.println("-ds  (--db-schema)                            [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-mh  (--mongo-host) <hostname>                [OPTIONAL]   : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>             [OPTIONAL]   : Mongo DB Port number");
		System.err.println("-mu  (--mongo-user) <username>                [OPTIONAL]   : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>            [OPTIONAL]   : Mongo DB Password");
		System.err
				.println("-sh (--source-home) <home-dir>     \t\t      [OPTIONAL]   : Source DM_HOME environment variable value");
		System.err
				.println("-th (--target-home) <home-dir>                [OPTIONAL]   : Target DM_HOME environment variable value");
		System.err
				.println("-sd (--source-db)                             [OPTIONAL]   : Source Database Name");
		System.err
				.println("-tdb (--target-db)                            [OPTIONAL]   : Target Database Name");
		System.err
				.println("-so (--source-os) <os>                        [MANDATORY]  : Source Operating System (<os> = 'windows' or 'unix')");
		System.err
				.println("-to (--target-os) <os>                        [MANDATORY]  : Target Operating System (<os> = 'windows' or 'unix')");
		System.err
				.println("-shn(--source-hostnames) <list>               [MANDATORY]  : Source Hostnames (<list> = comma separated list)");
		System.err
				.println("-thn(--target-hostnames) <list>               [MANDATORY]  : Target Hostnames (<list> = comma separated list)");
		System.err
				.println("-pr (--preview)                               [OPTIONAL]   : Preview mode (run script w/o committing)");
		System.err
				.println("-co (--commit)                                [OPTIONAL]   : Commit mode (run and commit)");
		System.err
				.println("-sc (--script)                                [OPTIONAL]   : Script mode (run script format)");
		System.err
				.println("-sf (--script-format)                         [OPTIONAL]   : Script format <lang> = 'plsql' or 'sql'");
		System.err
				.println("-sfi (--script-file)                          [OPTIONAL]   : Script file to open");
		System.err
				.println("-h  (--help)                                  [OPTIONAL]   : Show this text");
	}

	/**
	 * Writes go only through executeUpdate and closeScript, and the writer is closed only by
	 * closeScript.
	 */
	private void openScriptFile(String fileName) throws IOException {
		sqlScript = new FileWriter(fileName);
	}

	/**
	 * Leaves every field at its default, so callers must set the options through the setters
	 * before run.
	 */
	public Replatform() {
	}

	/**
	 * Checks the Mongo settings that run needs before it fetches a named connection; each missing
	 * value gets its own message, and a port of -1 counts as not provided.
	 */
	public boolean validateUI(){
		boolean ret = true;
		if(getMongoHost() == null){
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}
		if(getMongoPort() == -1){
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
			
		}
		if(getMongoUser() == null){
			System.err.println("Mongo DB Admin username must be provided!");
			ret = false;
			
		}
		if(getMongoPassword() == null){
			System.err.println("Mongo DB Admin password must be provided!");
			ret = false;
			
		}		

		return ret;
	}
	
	/**
	 * Order of work: an optional named-connection step through Mongo, the logger level change,
	 * validation, then one transaction holding every modification. An invalid configuration
	 * returns before any database connection is opened.
	 */
	public void run() throws Exception {

		MongoClient centralMongo = null;
		// The named-connection step runs only when a connection name is set and validateUI passes,
		// and the Mongo client is closed right after initTargetConnection.
		if(super.getTargetConnectionName() != null && validateUI()){
			centralMongo = super.getMongoClient();
			initTargetConnection(centralMongo);
			if (centralMongo != null) centralMongo.close();
		}
		// Raises this class's logger to DEBUG through the log4j core context; updateLoggers
		// applies the new level to loggers already created.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(lgr.getName());
		loggerConfig.setLevel(Level.DEBUG);
		ctx.updateLoggers(); 
		if (validate()) {
			conn = getTargetDBConnection();
			try {
			// With auto-commit off, every update from the modify methods joins one transaction
			// that ends either in commit or in the rollback in the finally block.
			conn.setAutoCommit(false);

			// validate() rejects an OS change unless both homes are set, so the replace calls
			// in the OS-change path get non-null homes.
			if (!targetOS.equals(sourceOS)) {
				// An OS change rewrites homes, separators and program extensions together; on the
				// same OS only the home prefix changes, and nothing changes when both homes are
				// equal or both null.
				modifyMethodVerbs();
			} else {
				if (!isTargetHomeSameAsSourceHome()) {
					modifyMethodVerbsHome();
				}
			}
			// With an OS change, validate has already required both homes; on the same OS a set
			// sourceHome implies a set targetHome, since validate rejects one without the other.
			// When the homes are equal, the updates still run and write paths back with identical
			// values.
			if (!targetOS.equals(sourceOS)) {
				modifyStorageLocations();
			} else {
				if (sourceHome != null)
					modifyStorageLocations();
			}
			// validate requires both lists with equal lengths, so on a validated run this test
			// always passes.
			if (sourceHostnames != null && targetHostnames != null)
				modifyHostnames();

			if (sourceDB != null && targetDB != null)
				modifyDB();
			// Preview runs the updates with auto-commit off and never commits them. Only commit mode
			// calls commit, and script mode only finishes the file. Anything left uncommitted is
			// rolled back before the connection is closed.
			if (isModeScript()) {
				closeScript();
			} else if (isModeCommit()) {
				conn.commit();
			}
			} finally {
				// After a commit the rollback has nothing left to undo; in preview it discards
				// every update. The inner finally closes the connection even when rollback throws.
				try {
					if (!conn.getAutoCommit())
						conn.rollback();
				} finally {
					conn.close();
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Two null homes count as equal; a null target with a set source counts as different.
	 */
	private boolean isTargetHomeSameAsSourceHome() {
		if (getTargetHome() == null)
			return (getSourceHome() == null);
		return getTargetHome().equals(getSourceHome());
	}

	/**
	 * Appends the commit terminator that matches the script format, plus a line holding a single
	 * dot for plsql, then closes the file. A write error is printed and not rethrown, so run
	 * continues.
	 */
	private void closeScript() {
		if (sqlScript != null) {
			try {
				if(isScriptFormatOracle()) {
					sqlScript.write("commit;\n");
					sqlScript.write(".\n");
				} else {
					sqlScript.write("commit\n");
				}
				sqlScript.close();
			} catch (IOException ioexc) {
				ioexc.printStackTrace();
			}
		}
	}

	/**
	 * Every problem is reported to the log and to standard error before returning, so one call
	 * lists all of them. The OS null test comes first in an if/else chain because the OS helpers
	 * call toUpperCase and would throw on null.
	 */
	@Override
	public boolean validate() {
		boolean bValid = true;
		if (getTargetJdbcDriver() == null) {
			bValid = false;
			lgr.error("JDBC Driver Name must be provided!");
			System.err.println("JDBC Driver Name must be provided!");
		}
		if (getTargetJdbcConnection() == null) {
			bValid = false;
			lgr.error("JDBC Connection String must be provided!");
			System.err.println("JDBC Connection String must be provided!");
		}
		if (getTargetJdbcUsername() == null) {
			bValid = false;
			lgr.error("JDBC Username must be provided!");
			System.err.println("JDBC Username must be provided!");
		}
		if (getTargetJdbcPassword() == null) {
			bValid = false;
			lgr.error("JDBC Password must be provided!");
			System.err.println("JDBC Password must be provided!");
		}

		if (targetOS == null || sourceOS == null) {
			bValid = false;
			lgr.error("Source/target OS params must be provided!");
			System.err.println("Source/target OS params must be provided!");
		} else if( ! (isTargetOSWindows()||isTargetOSUnix()) || ! (isSourceOSWindows() || isSourceOSUnix())) {
			bValid = false;
			lgr.error("Source/target OS params must be 'windows' or 'unix'!");
			System.err.println("Source/target OS params must be 'windows' or 'unix'!");
		}
		if(! (isModeScript() || isModePreview() || isModeCommit())) {
			lgr.error("Execution mode must be provided!");
			System.err.println("Execution mode must be provided!");
		}
		// Together with the next check this requires both homes or neither; the third check adds
		// that an OS change needs both.
		if (targetHome == null && sourceHome != null) {
			bValid = false;
			lgr.error("Source and target home paths must both be provided!");
			System.err
					.println("Source and target home paths must both be provided!");
		}
		if (targetHome != null && sourceHome == null) {
			bValid = false;
			lgr.error("Source and target home paths must both be provided!");
			System.err
					.println("Source and target home paths must both be provided!");
		}
		if (targetHome == null && sourceHome == null && isOSChange()) {
			bValid = false;
			lgr.error("If OS change required, source and target home must be specified!");
			System.err
					.println("If OS change required, source and target home must be specified!");
		}
		if (sourceDB != null) {
			if (targetDB == null) {
				bValid = false;
				lgr.error("If sourceDB is provided, targetDB must also be provided!");
				System.err
						.println("If sourceDB is provided, targetDB must also be provided!");
			}
		} else {
			if (targetDB != null) {
				bValid = false;
				lgr.error("If targetDB is provided, sourceDB must also be provided!");
				System.err
						.println("If targetDB is provided, sourceDB must also be provided!");
			}
		}
		// When both lists are missing, bValid is cleared once but both messages are printed.
		if (sourceHostnames == null) {
			bValid = false;
			lgr.error("Source hostname list must be provided!");
			System.err.println("Source hostname list must be provided!");
			if (targetHostnames == null) {
				lgr.error("Target hostname list must be provided!");
				System.err.println("Target hostname list must be provided!");
			}
		} else {
			// Host names are paired by position, so the lists must be the same length; for example
			// a,b with x,y maps a to x and b to y.
			if (targetHostnames == null) {
				bValid = false;
				lgr.error("Target hostname list must be provided!");
				System.err.println("Target hostname list must be provided!");
			} else if (sourceHostnames.length != targetHostnames.length) {
				bValid = false;
				lgr.error("Source/target hostname lists must be of equal length!");
				System.err
						.println("Source/target hostname lists must be of equal length!");
			}
		}
		// Script mode needs an open script file and a format; the null test on scriptFormat must
		// come first because the format helpers call equalsIgnoreCase on it.
		if (isModeScript()) {
			if (sqlScript == null) {
				bValid = false;
				lgr.error("Script file must be provided!");
				System.err.println("Script file must be provided!");
			}
			if(scriptFormat != null && (isScriptFormatOracle() ||  isScriptFormatSQLServer())) {
				// Do nothing
			} else {
				bValid = false;
				lgr.error("Script language parameter must be 'plsql' or 'sql'");
				System.err.println("Script language parameter must be 'plsql' or 'sql'");
			}
		}

		return bValid;
	}

	/**
	 * Used for an OS change: selects method verbs containing the source path separator and
	 * rewrites home, separators and program extensions. Example, Windows to Unix with homes C:\dm
	 * and /opt/dm: C:\dm\bin\tool.exe becomes /opt/dm\bin\tool.exe after the home swap, then
	 * /opt/dm/bin/tool after the separator and extension replacements.
	 */
	private void modifyMethodVerbs() throws SQLException, IOException {
		lgr.debug("Starting MethodVerb modifications");
		String pathSep, exe, batch, pathSepNew, exeNew, batchNew;
		// The separator strings serve as both regex and replacement in replaceAll: the Java
		// literal "\\\\" is the two characters \\, which match and also produce one backslash, and
		// "\\/" matches and produces one slash.
		if (isSourceOSWindows()) {
			pathSep = "\\\\";
			exe = ".exe";
			batch = ".bat";
		} else {
			pathSep = "\\/";
			exe = "";
			batch = ".sh";
		}
		if (isTargetOSWindows()) {
			pathSepNew = "\\\\";
			exeNew = ".exe";
			batchNew = ".bat";
		} else {
			pathSepNew = "\\/";
			exeNew = "";
			batchNew = ".sh";
		}

		Statement stmt = conn.createStatement();
		String sql;
		// For Windows the pattern becomes LIKE '%\\%' ESCAPE '\', which matches a literal
		// backslash; on Unix a plain slash needs no escape.
		if (isSourceOSWindows()) {
			sql = "SELECT object_name, method_verb FROM dm_method_sp WHERE method_verb LIKE '%"
					+ pathSep + "%' ESCAPE '\\'";
		} else {
			sql = "SELECT object_name, method_verb FROM dm_method_sp WHERE method_verb LIKE '%/%'";
		}
		lgr.debug("DEBUG: sql=" + sql);

		ResultSet rset = stmt.executeQuery(sql);
		int count = 0, mods = 0;
		while (rset.next()) {
			count++;
			String verb, name, newVerb;
			verb = rset.getString("method_verb");
			name = rset.getString("object_name");
			// The home is swapped before the separators change, so sourceHome is matched in its
			// own separator style and the inserted target home then has its separators converted
			// as well.
			newVerb = verb.replace(sourceHome, targetHome).replaceAll(pathSep, pathSepNew);
			// The program extension is replaced as plain text, and only when the source has one.
			if (!exe.isEmpty())
				newVerb = newVerb.replace(exe, exeNew);
			// A plain-text replacement anywhere in the verb: .sh becomes .bat going to Windows and
			// .bat becomes .sh going to Unix.
			newVerb = newVerb.replace(batch, batchNew);
			lgr.debug("Modifying method verb for '" + name
					+ "', new verb: " + newVerb);
			// The select reads dm_method_sp while the update writes dm_method_s and matches on the
			// old verb text, not an id, so all rows sharing that verb change together and the row
			// count can exceed one.
			int rows = executeUpdate("UPDATE dm_method_s SET method_verb = '"
					+ escapeLiteral(newVerb) + "' WHERE method_verb = '" + escapeLiteral(verb) + "'");
			mods += rows;
			lgr.debug("Rows Updated: " + rows);
			if (rows == 0)
				lgr.error("0 rows updated by the UPDATE statement");

		}
		rset.close();
		stmt.close();
		lgr.info("Method verb changes: " + count + " entries found, " + mods
				+ " modifications");
	}

	/**
	 * Same-OS variant, called by run only when the homes differ, which after validate means both
	 * are set. Only occurrences of sourceHome are replaced with targetHome; separators and
	 * extensions stay untouched.
	 */
	private void modifyMethodVerbsHome() throws SQLException, IOException {
		lgr.debug("Starting MethodVerb modifications");
		Statement stmt = conn.createStatement();
		String sql;
		// Quotes in the home are doubled by escapeLiteral so that the LIKE literal stays well
		// formed.
		sql = "SELECT object_name, method_verb FROM dm_method_sp WHERE method_verb LIKE '%"
				+ escapeLiteral(sourceHome) + "%'";
		lgr.debug("DEBUG: sql=" + sql);

		ResultSet rset = stmt.executeQuery(sql);
		int count = 0, mods = 0;
		while (rset.next()) {
			count++;
			String verb, name, newVerb;
			verb = rset.getString("method_verb");
			name = rset.getString("object_name");
			newVerb = verb.replace(sourceHome, targetHome);
			lgr.debug("Modifying method verb for '" + name
					+ "', new verb: " + newVerb);
			int rows = executeUpdate("UPDATE dm_method_s SET method_verb = '"
					+ escapeLiteral(newVerb) + "' WHERE method_verb = '" + escapeLiteral(verb) + "'");
			mods += rows;
			lgr.debug("Rows Updated: " + rows);
			if (rows == 0)
				lgr.error("0 rows updated by the UPDATE statement");

		}
		rset.close();
		stmt.close();
		lgr.info("Method verb changes: " + count + " entries found, " + mods
				+ " modifications");
	}

	/**
	 * Sets r_dbms_name on every row of dm_docbase_config_s to targetDB, keyed by r_object_id.
	 * sourceDB is not read here; it only makes run call this method.
	 */
	private void modifyDB() throws SQLException, IOException {
		Statement stmt = conn.createStatement();
		String sql;
		sql = "SELECT r_object_id, object_name FROM dm_docbase_config_sp";
		lgr.debug("DEBUG: sql=" + sql);

		ResultSet rset = stmt.executeQuery(sql);
		int count = 0, mods = 0;
		while (rset.next()) {
			count++;
			String id, name;
			id = rset.getString("r_object_id");
			name = rset.getString("object_name");
			lgr.debug("Modifying r_dbms_name for docbase object '"
					+ name + "', to: " + targetDB);
			int rows = executeUpdate("UPDATE dm_docbase_config_s SET r_dbms_name = '"
					+ escapeLiteral(targetDB) + "' WHERE r_object_id = '" + escapeLiteral(id) + "'");
			mods += rows;
			lgr.debug("Rows Updated: " + rows);
			if (rows == 0)
				lgr.error("0 rows updated by the UPDATE statement");

		}
		rset.close();
		stmt.close();
		lgr.info("DBMS Name changes: " + count + " entries found, " + mods
				+ " modifications");
	}

	/**
	 * Rewrites file_system_path in two tables, locations first and then mount points, with the
	 * same chain as modifyMethodVerbs: home prefix, then separators, then program extension. Here
	 * Windows uses .exe and Unix uses .sh, so an OS change swaps .exe with .sh. On the same OS
	 * only the home part changes.
	 */
	private void modifyStorageLocations() throws SQLException, IOException {
		String pathSep, batch;
		if (isSourceOSWindows()) {
			pathSep = "\\\\";
			batch = ".exe";
		} else {
			pathSep = "\\/";
			batch = ".sh";
		}
		String pathSepNew, batchNew;
		if (isTargetOSWindows()) {
			pathSepNew = "\\\\";
			batchNew = ".exe";
		} else {
			pathSepNew = "\\/";
			batchNew = ".sh";
		}

		Statement stmt = conn.createStatement();
		String sql;
		sql = "SELECT object_name, file_system_path FROM dm_location_sp";
		lgr.debug("DEBUG: sql=" + sql);

		ResultSet rset = stmt.executeQuery(sql);
		int count = 0, mods = 0;
		while (rset.next()) {
			count++;
			String path, name, newPath;
			path = rset.getString("file_system_path");
			name = rset.getString("object_name");
			// Example, Unix to Windows with homes /opt/dm and D:\dm: /opt/dm/data becomes
			// D:\dm/data after the home swap and then D:\dm\data.
			newPath = path.replace(sourceHome, targetHome)
					.replaceAll(pathSep, pathSepNew).replace(batch, batchNew);
			lgr.debug("Modifying file_system_path for location '" + name
					+ "', new path: " + newPath);
			// Matching on the old path updates every row that shares it.
			int rows = executeUpdate("UPDATE dm_location_s SET file_system_path = '"
					+ escapeLiteral(newPath) + "' WHERE file_system_path = '" + escapeLiteral(path) + "'");
			mods += rows;
			lgr.debug("Rows Updated: " + rows);
			if (rows == 0)
				lgr.error("0 rows updated by the UPDATE statement");
		}
		rset.close();
		stmt.close();
		lgr.info("Location File System Path changes: " + count
				+ " entries found, " + mods + " modifications");

		// Mount points get their own statement and reset counters, so the second summary line
		// counts only mount points.
		Statement stmt2 = conn.createStatement();
		String sql2;
		sql2 = "SELECT object_name, file_system_path FROM dm_mount_point_sp";
		lgr.debug("DEBUG: sql2=" + sql2);

		ResultSet rset2 = stmt2.executeQuery(sql2);
		count = 0;
		mods = 0;
		while (rset2.next()) {
			count++;
			String path, name, newPath;
			path = rset2.getString("file_system_path");
			name = rset2.getString("object_name");
			newPath = path.replace(sourceHome, targetHome)
					.replaceAll(pathSep, pathSepNew).replace(batch, batchNew);
			lgr.debug("Modifying file_system_path for mount point '"
					+ name + "', new path: " + newPath);
			int rows = executeUpdate("UPDATE dm_mount_point_s SET file_system_path = '"
					+ escapeLiteral(newPath) + "' WHERE file_system_path = '" + escapeLiteral(path) + "'");
			mods += rows;
			lgr.debug("Rows Updated: " + rows);
			if (rows == 0)
				lgr.error("0 rows updated by the UPDATE statement");
		}
		rset2.close();
		stmt2.close();
		lgr.info("Mount Point File System Path changes: " + count
				+ " entries found, " + mods + " modifications");
	}

	/**
	 * Runs one full set of rewrites per host pair, using the same index in both lists. Each pair
	 * changes server projection targets, the server host name, ACS base URLs and object names, job
	 * target servers, and JMS base URIs, projection targets and object names. Most lookups match
	 * the source host as a substring. The server host name and the JMS projection target need an
	 * exact match, and ACS names a case-insensitive prefix.
	 */
	private void modifyHostnames() throws SQLException, IOException {

		for (int ix = 0; ix < sourceHostnames.length; ix++) {
			Statement stmt = conn.createStatement();
			String sql = "SELECT r.r_object_id, s.object_name, r.projection_targets FROM dm_server_config_rp r, dm_server_config_sp s WHERE r.r_object_id = s.r_object_id AND projection_targets LIKE '%"
					+ escapeLiteral(sourceHostnames[ix]) + "%'";
			lgr.debug("sql=" + sql);

			ResultSet rset = stmt.executeQuery(sql);

			int count = 0, mods = 0;
			while (rset.next()) {
				count++;
				String proj, name, newProj;
				proj = rset.getString("projection_targets");
				name = rset.getString("object_name");
				// replace changes every occurrence as plain text, so a host name contained in a
				// longer one, such as srv inside srv2, is rewritten as well.
				newProj = proj.replace(sourceHostnames[ix],
						targetHostnames[ix]);
				lgr.debug("Modifying projection targets for '" + name
						+ "', new target: " + newProj);

				int rows = executeUpdate("UPDATE dm_server_config_r SET projection_targets = '"
						+ escapeLiteral(newProj)
						+ "' WHERE projection_targets = '"
						+ escapeLiteral(proj)
						+ "'");
				mods += rows;
				lgr.debug("Rows Updated: " + rows);
				if (rows == 0)
					lgr.error("0 rows updated by the UPDATE statement");
			}
			rset.close();
			stmt.close();
			lgr.info("Projection Targets changes: " + count
					+ " entries found, " + mods + " modifications");

			// The condition equals count == 0 || mods == 0: it flags both the case with no
			// matching rows and matches that no update changed.
			if (count == 0 || (count != 0 && mods == 0)) {
				lgr.error("!!! No rows founds/modifications made to projection targets. Please check your SERVER.INI files!!!");
			}
			
			// Server config host name
			Statement stmt6 = conn.createStatement();
			lgr.debug("Modifying Hostname");
			String sql6;
			// The count is read before the update; the summary line below logs the update's row
			// count first and this count second.
			sql6 = "SELECT count(*) as COUNT from dm_server_config_s s WHERE r_host_name= '"
					+ escapeLiteral(sourceHostnames[ix]) + "'";

			ResultSet rset6 = stmt6.executeQuery(sql6);
			int rows6= 0, mods6= 0;
			while (rset6.next()) {
				// The single count row is read as a string and parsed to an int.
				mods6 = Integer.parseInt(rset6.getString("COUNT"));
			}

			// Updates by exact host name whatever the count above was, so in script mode the
			// statement is written even when no row matches.
			rows6 = executeUpdate("UPDATE dm_server_config_s SET r_host_name = '"
					+ escapeLiteral(targetHostnames[ix])
					+ "' WHERE r_host_name = '"
					+ escapeLiteral(sourceHostnames[ix]) + "'");
			lgr.debug("Rows Updated: " + rows6);
			if (rows6 == 0)
				lgr.error("0 rows updated by the UPDATE statement");
			
			rset6.close();
			stmt6.close();

			lgr.info("Host Name changes: " + rows6
					+ " entries found, " + mods6 + " modifications");
			
			if (rows6 == 0 || (rows6 != 0 && mods6 == 0)) {
				lgr.error("!!! No rows founds/modifications made to projection targets. Please check your SERVER.INI files!!!");
			}
				
			// stmt2 serves two queries; rset2 is closed before the statement is reused for the ACS
			// names.
			Statement stmt2 = conn.createStatement();
			String sql2;
			sql2 = "SELECT r.r_object_id, s.object_name, r.acs_base_url FROM dm_acs_config_rp r, dm_acs_config_sp s WHERE r.r_object_id = s.r_object_id AND r.acs_base_url LIKE '%"
					+ escapeLiteral(sourceHostnames[ix]) + "%'";
			lgr.debug("sql=" + sql2);

			ResultSet rset2 = stmt2.executeQuery(sql2);

			count = 0;
			mods = 0;
			while (rset2.next()) {
				count++;
				String baseurl, name, newBaseurl;
				baseurl = rset2.getString("acs_base_url");
				name = rset2.getString("object_name");
				newBaseurl = baseurl.replace(sourceHostnames[ix],
						targetHostnames[ix]);
				lgr.debug("Modifying ACS base URL for '" + name
						+ "', new base URL: " + newBaseurl);

				int rows = executeUpdate("UPDATE dm_acs_config_r SET acs_base_url = '"
						+ escapeLiteral(newBaseurl)
						+ "' WHERE acs_base_url = '"
						+ escapeLiteral(baseurl)
						+ "'");
				lgr.debug("Rows Updated: " + rows);
				mods += rows;
				if (rows == 0)
					lgr.error("0 rows updated by the UPDATE statement");

			}
			rset2.close();

			lgr.info("ACS Base URL changes: " + count
					+ " entries found, " + mods + " modifications");

			// Object names are matched by a case-insensitive prefix equal to the source host.
			sql2 = "SELECT r_object_id, object_name FROM dm_acs_config_sp WHERE UPPER(object_name) LIKE '"
					+ escapeLiteral(sourceHostnames[ix].toUpperCase()) + "%'";
			lgr.debug("sql=" + sql2);

			ResultSet rset2a = stmt2.executeQuery(sql2);
			count = 0;
			mods = 0;
			while (rset2a.next()) {
				count++;
				String objectId, name, newname;
				objectId = rset2a.getString("r_object_id");
				name = rset2a.getString("object_name");
				// The new name is the target host followed by the last four characters of the old
				// name. Example: source alpha, target beta, name alphaACS1 becomes betaACS1;
				// anything between the host and those four characters is dropped.
				newname = targetHostnames[ix]
						+ name.substring(name.length() - 4);
				lgr.debug("Modifying ACS object_name from '" + name
						+ "', new name: '" + newname + "'");

				int rows = executeUpdate("UPDATE dm_sysobject_s SET object_name = '"
						+ escapeLiteral(newname)
						+ "' WHERE r_object_id = '"
						+ escapeLiteral(objectId)
						+ "'");
				lgr.debug("Rows Updated: " + rows);
				mods += rows;
				if (rows == 0)
					lgr.error("0 rows updated by the UPDATE statement");

			}
			rset2a.close();
			stmt2.close();

			lgr.info("ACS Config name changes: " + count
					+ " entries found, " + mods + " modifications");

			// Jobs are updated by r_object_id, so each selected row gets one update of its own.
			Statement stmt3 = conn.createStatement();
			String sql3;
			sql3 = "SELECT r_object_id, object_name, target_server FROM dm_job_sp WHERE target_server LIKE '%"
					+ escapeLiteral(sourceHostnames[ix]) + "%'";
			lgr.debug("sql=" + sql3);

			ResultSet rset3 = stmt3.executeQuery(sql3);

			count = 0;
			mods = 0;
			while (rset3.next()) {
				count++;
				String targetServer, name, newTargetServer, id;
				targetServer = rset3.getString("target_server");
				name = rset3.getString("object_name");
				id = rset3.getString("r_object_id");
				newTargetServer = targetServer.replace(
						sourceHostnames[ix], targetHostnames[ix]);
				lgr.debug("Modifying Target Server for '" + name
						+ "', new Target Server: " + newTargetServer);

				int rows = executeUpdate("UPDATE dm_job_s SET target_server = '"
						+ escapeLiteral(newTargetServer)
						+ "' WHERE r_object_id = '"
						+ escapeLiteral(id)
						+ "'");
				mods += rows;
				lgr.debug("Rows Updated: " + rows);
				if (rows == 0)
					lgr.error("ERROR: 0 rows updated by the UPDATE statement");

			}
			rset3.close();
			stmt3.close();

			lgr.info("Target Server changes: " + count
					+ " entries found, " + mods + " modifications");

			// Base URIs are selected from dm_jms_config_rp, while the update writes
			// dm_sysprocess_config_r and matches on the old URI text.
			Statement stmt4 = conn.createStatement();
			String sql4;
			sql4 = "SELECT r.r_object_id, s.object_name, r.base_uri FROM dm_jms_config_rp r, dm_jms_config_sp s WHERE r.r_object_id = s.r_object_id AND r.base_uri LIKE '%"
					+ escapeLiteral(sourceHostnames[ix]) + "%'";
			lgr.debug("sql=" + sql4);

			ResultSet rset4 = stmt4.executeQuery(sql4);
			count = 0;
			mods = 0;
			while (rset4.next()) {
				count++;
				String baseuri, newbaseuri;
				baseuri = rset4.getString("base_uri");
				newbaseuri = baseuri.replace(sourceHostnames[ix],
						targetHostnames[ix]);
				lgr.debug("Modifying JMS base URI for '" + baseuri
						+ "', new base URI: " + newbaseuri);

				int rows = executeUpdate("UPDATE dm_sysprocess_config_r SET base_uri = '"
						+ escapeLiteral(newbaseuri)
						+ "' WHERE base_uri = '"
						+ escapeLiteral(baseuri)
						+ "'");
				mods += rows;
				lgr.debug("Rows Updated: " + rows);
				if (rows == 0)
					lgr.error("ERROR: 0 rows updated by the UPDATE statement");
			}
			rset4.close();
			stmt4.close();

			// Projection targets here must equal the source host exactly, and the whole value is
			// replaced by the target host.
			Statement stmt5 = conn.createStatement();
			String sql5;
			sql5 = "SELECT r.r_object_id, s.object_name, r.projection_targets FROM dm_jms_config_rp r, dm_jms_config_sp s WHERE r.r_object_id = s.r_object_id AND r.projection_targets = '"
					+ escapeLiteral(sourceHostnames[ix]) + "'";
			lgr.debug("sql=" + sql5);

			ResultSet rset5 = stmt5.executeQuery(sql5);
			count = 0;
			mods = 0;
			while (rset5.next()) {
				count++;
				String proj, name;
				proj = rset5.getString("projection_targets");
				name = rset5.getString("object_name");
				lgr.debug("Modifying Projection Target for '" + name
						+ "', new projection_target: " + targetHostnames[ix]);

				int rows = executeUpdate("UPDATE dm_sysprocess_config_r SET projection_targets = '"
						+ escapeLiteral(targetHostnames[ix])
						+ "' WHERE projection_targets = '" + escapeLiteral(proj) + "'");
				mods += rows;
				lgr.debug("Rows Updated: " + rows);
				if (rows == 0)
					lgr.error("ERROR: 0 rows updated by the UPDATE statement");

			}
			lgr.info("JMS Projection Target changes: " + count
					+ " entries found, " + mods + " modifications");

			// Check and change the object name of JMS configs
			sql5 = "SELECT r_object_id, object_name FROM dm_jms_config_sp WHERE UPPER(object_name) LIKE '%"
					+ escapeLiteral(sourceHostnames[ix].toUpperCase()) + "%'";

			// The LIKE ignores case but name.replace below does not, so a name holding the host in
			// another letter case is written back unchanged.
			lgr.debug("sql=" + sql5);

			ResultSet rset5a = stmt5.executeQuery(sql5);
			count = 0;
			mods = 0;
			while (rset5a.next()) {
				count++;
				String objectId, name, newname;
				objectId = rset5a.getString("r_object_id");
				name = rset5a.getString("object_name");
				newname = name.replace(sourceHostnames[ix],
						targetHostnames[ix]);
				lgr.debug("Modifying JMS object_name from '" + name
						+ "', new name: '" + newname + "'");

				int rows = executeUpdate("UPDATE dm_sysobject_s SET object_name = '"
						+ escapeLiteral(newname)
						+ "' WHERE r_object_id = '"
						+ escapeLiteral(objectId)
						+ "'");
				lgr.debug("Rows Updated: " + rows);
				mods += rows;
				if (rows == 0)
					lgr.error("0 rows updated by the UPDATE statement");

			}
			rset5a.close();
			stmt5.close();

			lgr.info("JMS Config name changes: " + count
					+ " entries found, " + mods + " modifications");
		}

	}

	/**
	 * Doubles single quotes so that a value can sit inside a SQL string literal, for example a'b
	 * becomes a''b; percent and underscore pass through unchanged, and a null value throws.
	 */
	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * The single path for all data changes. Script mode appends the statement, ended by ; for
	 * plsql or by a bare newline for sql, and returns 1 as its row count, so script-mode summaries
	 * count written statements. Otherwise the statement runs on the shared connection inside the
	 * open transaction and the driver's count is returned.
	 */
	private int executeUpdate(String updateSQL) throws SQLException,
			IOException {
		int rows = 0;
		if (isModeScript()) {
			if(isScriptFormatOracle()) {
				sqlScript.write(updateSQL + ";\n");
			} else {
				sqlScript.write(updateSQL + "\n");
			}
			rows = 1;
		} else {
			Statement upd = conn.createStatement();
			rows = upd.executeUpdate(updateSQL);
			upd.close();
		}
		return rows;
	}

	public String getSourceOS() {
		return sourceOS;
	}

	/**
	 * The comparison ignores case, so unix and Unix both match; a null sourceOS throws.
	 */
	public boolean isSourceOSUnix() {
		return sourceOS.toUpperCase().equals(OS_UNIX);
	}

	public boolean isSourceOSWindows() {
		return sourceOS.toUpperCase().equals(OS_WINDOWS);
	}

	public void setSourceOS(String sourceOS) {
		this.sourceOS = sourceOS;
	}

	public String getTargetOS() {
		return targetOS;
	}

	public boolean isTargetOSUnix() {
		return targetOS.toUpperCase().equals(OS_UNIX);
	}

	public boolean isTargetOSWindows() {
		return targetOS.toUpperCase().equals(OS_WINDOWS);
	}

	/**
	 * Compares case-sensitively, unlike the OS helpers, so unix and UNIX count as a change. A null
	 * sourceOS is caught and yields false, while a null targetOS alone yields true.
	 */
	public boolean isOSChange() {
		try {
			return !sourceOS.equals(targetOS);
		} catch (NullPointerException npe) {
			return false;
		}
	}

	public void setTargetOS(String targetOS) {
		this.targetOS = targetOS;
	}

	public String getSourceHome() {
		return sourceHome;
	}

	public void setSourceHome(String sourceHome) {
		this.sourceHome = sourceHome;
	}

	public String getTargetHome() {
		return targetHome;
	}

	public void setTargetHome(String targetHome) {
		this.targetHome = targetHome;
	}

	public String getSourceDB() {
		return sourceDB;
	}

	public void setSourceDB(String sourceDB) {
		this.sourceDB = sourceDB;
	}

	public String getTargetDB() {
		return targetDB;
	}

	public void setTargetDB(String targetDB) {
		this.targetDB = targetDB;
	}

	public String[] getSourceHostnames() {
		return sourceHostnames;
	}

	public void setSourceHostnames(String[] sourceHostnames) {
		this.sourceHostnames = sourceHostnames;
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b" with a leading space; the
	 * element count decides the pairing checked in validate.
	 */
	public void setSourceHostnames(String sourceHostnamesList) {
		this.sourceHostnames = sourceHostnamesList.split(",");
	}

	public String[] getTargetHostnames() {
		return targetHostnames;
	}

	public void setTargetHostnames(String[] targetHostnames) {
		this.targetHostnames = targetHostnames;
	}

	public void setTargetHostnames(String targetHostnamesList) {
		this.targetHostnames = targetHostnamesList.split(",");
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Any int is stored; only 1 to 3 match the mode helpers.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isModeCommit() {
		return (mode == MODE_COMMIT);
	}

	public boolean isModePreview() {
		return (mode == MODE_PREVIEW);
	}

	public boolean isModeScript() {
		return (mode == MODE_SCRIPT);
	}

	public void setScriptFormat(String fmt) {
		scriptFormat = fmt;
	}

	public String getScriptFormat() {
		return scriptFormat;
	}

	/**
	 * Matches plsql ignoring case; throws when no format is set.
	 */
	public boolean isScriptFormatOracle() {
		return(scriptFormat.equalsIgnoreCase(SCRIPT_FORMAT_ORACLE));
	}

	public boolean isScriptFormatSQLServer() {
		return(scriptFormat.equalsIgnoreCase(SCRIPT_FORMAT_SQLSERVER));
	}

	/**
	 * Password decryption is handed to EncryptionUtils.
	 */
	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
}
