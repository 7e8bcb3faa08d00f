/*
 * Reads repository folders returned by a DQL query and plans their merge into a target folder path
 * by writing two scripts, not by changing the repository. Settings come from command-line flags or
 * Properties, and run checks them with validate before it opens a session. For each folder,
 * processFolder recurses. If a folder of the same name already exists under the target, it
 * descends into it and writes one DQL LINK/UNLINK statement per non-folder child, plus one SQL
 * statement that sets that child's modify date. If no object of that name exists, one DQL
 * statement relinks the whole folder. The two FileWriters and the UTC date formatter are set up in
 * run and shared with processFolder.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.DfQuery;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfCollection;
import com.documentum.fc.client.IDfFolder;
import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.client.IDfQuery;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.client.IDfSysObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.DfId;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FolderMerge {

	/**
	 * Login settings; run sets the password on the login only when it is non-null, but validate
	 * rejects a null password before that point.
	 */
	String _repositoryName = null;
	String _repositoryUsername = null;
	String _repositoryPassword = null;

	String _sourceQuery = null;
	String _targetFolder = null;

	String _outputScript = null;

	boolean _verbose = false;

	/**
	 * Both stay null until run opens them, are written only by processFolder, and are closed by
	 * closeWriters.
	 */
	FileWriter dqlScriptWriter = null;
	FileWriter sqlScriptWriter = null;
	
	public static final String SIMPLE_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * The pattern matches the 'yyyy/MM/dd HH24:MI:ss' mask in the SQL script's TO_DATE; run sets
	 * the time zone to UTC before any date is formatted.
	 */
	SimpleDateFormat dateFormater = new SimpleDateFormat(SIMPLE_DATE_FORMAT);;
	TimeZone targetTz;
	
	Logger lgr = LogManager.getLogger(getClass().getName());

	
	
	public FolderMerge() {
	}

	public FolderMerge(String[] args) {
		parseParameters(args);
	}

	public FolderMerge(Properties args) {
		parseParameters(args);
	}

	/**
	 * For command line execution
	 */
	public static void main(String[] args) {
		FolderMerge folderMerge = new FolderMerge(args);
		folderMerge.run();

	}

	/**
	 * Each value flag moves ix past its value, and unknown tokens are skipped. For
	 * {"-rn","repo","-v"}: ix 0 reads -rn, moves to 1 and stores "repo", then ix 2 sets verbose. A
	 * value flag in last place reads past the array, and the catch prints usage and exits with
	 * status 1.
	 */
	public void parseParameters(String[] args) {
		int ix = 0;
		try {
			while (ix < args.length) {
				if (args[ix].equals("-rn") || args[ix].equals("--repository-name")) {
					ix++;
					this.setRepositoryName(args[ix]);
				} else if (args[ix].equals("-ru") || args[ix].equals("--repository-username")) {
					ix++;
					this.setRepositoryUsername(args[ix]);
				} else if (args[ix].equals("-rp") || args[ix].equals("--repository-password")) {
					ix++;
					this.setRepositoryPassword(args[ix]);
				} else if (args[ix].equals("-sq") || args[ix].equals("--source-query")) {
					ix++;
					this.setSourceQuery(args[ix]);
				} else if (args[ix].equals("-tf") || args[ix].equals("--target-folder")) {
					ix++;
					this.setTargetFolder(args[ix]);
				} else if (args[ix].equals("-s") || args[ix].equals("--script")) {
					ix++;
					this.setOutputScript(args[ix]);
				} else if (args[ix].equals("-v") || args[ix].equals("--verbose")) {
					this.setVerbose(true);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					// Returns on help, so arguments after -h are not parsed.
					return;
				}
				ix++;
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}

	/**
	 * A missing key sets that field to null, which validate later reports; no script key is read,
	 * so getOutputScript uses its default.
	 */
	public void parseParameters(Properties props) {
		this.setRepositoryName(props.getProperty("repository-name"));
		this.setRepositoryUsername(props.getProperty("repository-username"));
		this.setRepositoryPassword(props.getProperty("repository-password"));
		this.setTargetFolder(props.getProperty("target-folder"));
		this.setSourceQuery(props.getProperty("source-query"));
	}

	public void printUsage() {
		System.err.println("DataVerifier Parameters:");
		System.err.println(
				"-rn (--repository-name) <repo name>        [MANDATORY] : Name of target repository");
		System.err.println(
				"-ru (--repository-username) <username>     [MANDATORY] : Repository username");
		System.err.println(
				"-rp (--repository-password) <password>     [MANDATORY] : Repository password");
		System.err.println(
				"-sq (--source-query) <query>               [MANDATORY] : Source DQL query to get the folders");
		System.err.println(
				"-tf (--target-folder) <folder>             [MANDATORY] : Target Folder");
		System.err.println(
				"-s (--script) <script filename>            [OPTIONAL]  : Filename to use for script output");
		System.err.println(
				"-h (--help)                                [OPTIONAL]  : Show this text");
	}

	/**
	 * Checks every field rather than stopping at the first null, so one run lists all missing
	 * settings.
	 */
	public boolean validate() {
		boolean ret = true;
		if (this.getRepositoryName() == null) {
			System.err.println("Repository name must be provided!");
			ret = false;
		}
		if (this.getRepositoryUsername() == null) {
			System.err.println("Repository user name must be provided!");
			ret = false;
		}
		if (this.getRepositoryPassword() == null) {
			System.err.println("Repository password must be provided!");
			ret = false;
		}
		if (this.getSourceQuery() == null) {
			System.err.println("Source query must be provided!");
			ret = false;
		}
		if (this.getTargetFolder() == null) {
			System.err.println("Target root folder must be provided!");
			ret = false;
		}
		return ret;
	}

	public void run() {
		if (!validate()) {
			printUsage();
			return;
		}

		try {
			long start = System.currentTimeMillis();
			
			// The formatter is set to UTC, so each modify date in the SQL script is UTC wall-clock
			// time.
			targetTz = TimeZone.getTimeZone("UTC");
			dateFormater.setTimeZone(targetTz);

			IDfClient clt = new DfClient();

			IDfLoginInfo li = new DfLoginInfo();
			li.setUser(_repositoryUsername);
			if (_repositoryPassword != null) {
				li.setPassword(_repositoryPassword);
			}
			IDfSession mainSess = clt.newSession(_repositoryName, li);

			IDfQuery query = new DfQuery();

			query.setDQL(getSourceQuery());
			IDfCollection collection = null;
			try {
				
				
				// The DQL file name comes from the option or its default, while the SQL file
				// always has a fixed name in the working directory; both are created before the
				// query runs, so they exist even when it returns nothing.
				dqlScriptWriter = new FileWriter(getOutputScript());
				sqlScriptWriter = new FileWriter("updateModifyDate.sql");

				collection = query.execute(mainSess, 0);

				// Each row must be a dm_folder or a subtype of it; the rule is checked on the
				// loaded object, not the query row.
				while (collection.next()) {
					String objectId = collection.getString("r_object_id");
					IDfSysObject object = (IDfSysObject) mainSess.getObject(new DfId(objectId));
					// A non-folder ends the JVM with status 1. System.exit does not run the
					// finally blocks, so the writers are closed first.
					if (object.getTypeName().equals("dm_folder") || object.getType().isSubTypeOf("dm_folder")) {
						lgr.info("Processing folder with id:" + objectId + " with name:" + object.getObjectName());
						processFolder((IDfFolder) object, getTargetFolder(), mainSess);
					}
					else {
						lgr.fatal("We should only get folders from this query. Check object id:" + objectId );
						closeWriters();
						System.exit(1);
					}
				}
			} finally {
				if (collection != null) {
					collection.close();
				}
				// The session is disconnected even when the loop throws; the writers are closed by
				// the outer finally.
				mainSess.disconnect();
					
			}

			long end = System.currentTimeMillis();
			
			lgr.warn("Final complete: " + (end-start) + "ms");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeWriters();
		}

	}

	/**
	 * Example: source /A/X with target /T. If /T/X is a folder, targetFolderPath becomes /T/X,
	 * each document in X is relinked from /A/X to /T/X, and subfolder /A/X/Y recurses against
	 * /T/X. If nothing is at /T/X, X itself is relinked from /A to /T.
	 */
	public void processFolder(IDfFolder sourceFolder, String targetFolderPath, IDfSession session) throws IOException {
		try {
			String sourceFolderPath = sourceFolder.getString("r_folder_path");
			String sourceParentFolderPath = getParentFolderPath(sourceFolderPath);

			// getObjectByPath yields null for a missing path, which ends the JVM with status 1.
			IDfFolder targetFolder = (IDfFolder) session.getObjectByPath(targetFolderPath);
			
			if (targetFolder == null) {
				lgr.fatal("FATAL Exiting - Folder does not exist:" + targetFolderPath);
				closeWriters();
				System.exit(1);
			}
			
			lgr.info("Checking if folder exists:" + targetFolderPath + "/" + sourceFolder.getObjectName());
			IDfPersistentObject folder = session.getObjectByPath(targetFolderPath + "/" + sourceFolder.getObjectName());
			// Only a folder, or a subtype of one, counts as an existing match; any other object at
			// that path goes to the else branch.
			if (folder != null && (folder.getType().isTypeOf("dm_folder") || folder.getType().isSubTypeOf("dm_folder"))) {
				lgr.info("Folder already exists:" + sourceFolder.getObjectName());
				// targetFolderPath now points one level deeper, so children and recursive calls
				// merge under the matching folder.
				targetFolderPath = targetFolderPath + "/" + sourceFolder.getObjectName();
				// Only r_object_id is taken from the listing; each child is then loaded whole to
				// check its type.
				IDfCollection collection = sourceFolder.getContents("r_object_id");
				try {
				while (collection.next()) {
					String objectId = collection.getString("r_object_id");
					IDfSysObject object = (IDfSysObject) session.getObject(new DfId(objectId));
					if (object.getTypeName().equals("dm_folder") || object.getType().isSubTypeOf("dm_folder"))
						processFolder((IDfFolder) object, targetFolderPath, session);
					else {
						lgr.info("Linking document:" + object.getObjectName() + " to location:" + targetFolderPath + " UNLINK from:" + sourceFolderPath);
						// escapeQuotes doubles single quotes, so a path such as /T/O'Neil stays
						// inside its quoted literal.
						this.dqlScriptWriter.write(formatDQLQuery("UPDATE dm_document objects LINK '" + escapeQuotes(targetFolderPath) + "' UNLINK '" + escapeQuotes(sourceFolderPath) + "' WHERE r_object_id = '" + object.getObjectId().toString() + "'"));
						
						
						
						// The date is read when the script is generated, so the SQL script sets
						// r_modify_date on dm_document_sp to the value held at that time.
						Date modifyDate = object.getModifyDate().getDate();
						long modifyTimeMilli = modifyDate.getTime();
						
						// The long is boxed and formatted as epoch milliseconds in UTC.
						String modifyDateStr = this.dateFormater.format(modifyTimeMilli);
						
						
						this.sqlScriptWriter.write(formatSQLQuery("UPDATE dm_document_sp set r_modify_date=TO_DATE('" + modifyDateStr + "','yyyy/MM/dd HH24:MI:ss')  WHERE r_object_id = '" + object.getObjectId().toString() + "'"));
						
					
					}
				}
				} finally {
					collection.close();
				}
			} else {
				// A non-folder holding the name is only logged and nothing is written, so that
				// source folder and its contents stay where they are.
				if (folder != null ) {
					lgr.error("Check this Object:" + targetFolderPath + "/" + sourceFolder.getObjectName());
				}
				else {
					// One statement moves the whole folder and what it holds, so no recursion is
					// needed here.
					lgr.info("Linking folder:" + sourceFolder.getObjectName() + " to location:" + targetFolderPath);
					this.dqlScriptWriter.write(formatDQLQuery(
							"UPDATE dm_folder objects LINK '" + escapeQuotes(targetFolderPath) + "' UNLINK '" + escapeQuotes(sourceParentFolderPath) + "' WHERE r_object_id = '" + sourceFolder.getObjectId().toString() + "'"));
				}
			}
		} catch (DfException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cuts at the last slash, so "/A/X" gives "/A"; the path must contain a slash.
	 */
	String getParentFolderPath(String folderPath) {
		String parentPath = null;
		int lastIndex = folderPath.lastIndexOf("/");
		parentPath = folderPath.substring(0, lastIndex);

		return parentPath;
	}
	
	/**
	 * Called from the finally in run and before each System.exit, since exit skips finally blocks;
	 * an IOException on close is printed, not thrown.
	 */
	private void closeWriters() {
		try {
			if (dqlScriptWriter != null) {
				dqlScriptWriter.close();
			}
			if (sqlScriptWriter != null) {
				sqlScriptWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Doubles single quotes so a path can sit inside a quoted DQL literal
	private String escapeQuotes(String value) {
		return value.replace("'", "''");
	}
	
	/**
	 * Each DQL statement ends with CRLF, a line holding only GO, and another CRLF.
	 */
	private String formatDQLQuery(String qry) {
		qry += "\r\nGO\r\n";
		return qry;
	}
	
	/**
	 * Each SQL statement ends with a semicolon and CRLF.
	 */
	private String formatSQLQuery(String qry) {
		qry += ";\r\n";
		return qry;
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
		this._repositoryPassword = _repositoryPassword;
	}

	public void setVerbose(boolean verbose) {
		this._verbose = verbose;
	}

	public boolean getVerbose() {
		return _verbose;
	}

	public String getTargetFolder() {
		return _targetFolder;
	}

	public void setTargetFolder(String _targetFolder) {
		this._targetFolder = _targetFolder;
	}

	public String getOutputScript() {
		// The default is stored in the field, so later calls return the same name.
		if (_outputScript == null) {
			_outputScript = "updateLink.dql";
		}
		return _outputScript;
	}

	public void setOutputScript(String _outputScript) {
		this._outputScript = _outputScript;
	}

	public String getSourceQuery() {
		return _sourceQuery;
	}

	public void setSourceQuery(String _sourceQuery) {
		this._sourceQuery = _sourceQuery;
	}

	public FileWriter getSqlScriptWriter() {
		return sqlScriptWriter;
	}

	public void setSqlScriptWriter(FileWriter sqlScriptWriter) {
		this.sqlScriptWriter = sqlScriptWriter;
	}
	
	



}
