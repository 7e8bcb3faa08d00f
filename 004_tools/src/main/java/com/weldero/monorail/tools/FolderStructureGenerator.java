/*
 * Builds a folder tree in a MongoDB-backed store from a file of folder paths. Settings are applied
 * in order: a defaults file named by the options.default system property, then command-line flags.
 * The inherited parsers handle the Mongo and connection flags, and this class reads the file name
 * and prefix. run checks the Mongo settings and may resolve a named connection before the other
 * checks. It then calls clearDocumentCollections on the factory, feeds each row's folderpath, with
 * the optional prefix, through one FolderCache, and calls writeAll once after the last row.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.Folder;
import com.weldero.monorail.api.FolderCache;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.reader.DataFileReader;

import java.io.FileReader;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;

/**
 * Mongo and connection parsing, their getters, validateMongoDB and validate come from
 * InputParameters.
 */
public class FolderStructureGenerator extends InputParameters {
	/**
	 * The prefix is joined with no separator, so prefix "/Root" and path "/A" give "/Root/A".
	 */
	String _prefix = null;
	String _fileName;

	public FolderStructureGenerator() {
	}

	public FolderStructureGenerator(String[] args) {
		parseParameters(args);
	}

	public FolderStructureGenerator(Properties props) {
		parseParameters(props);
	}

	/**
	 * For command line execution
	 */
	public static void main(String[] args) {
		FolderStructureGenerator generator = new FolderStructureGenerator(args);
		generator.run();
	}


	public void parseParameters(String[] args) {

		// Values from the defaults file are set first, and the command-line parsers then run over
		// the same object.
		String propsFile = System.getProperty("options.default");
		if (propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}

		parseParametersMongo(args);
		parseParametersConnections(args);
		
		int ix = 0;
		try {

			while (ix < args.length) {
				// Only -pr, -f and -h are handled here; other tokens, including the Mongo flags
				// read above, are skipped.
				if (args[ix].equals("-pr") || args[ix].equals("--prefix")) {
					ix++;
					this.setPrefix(args[ix]);
				} else if (args[ix].equals("-f") || args[ix].equals("--filename")) {
					ix++;
					this.setFileName(args[ix]);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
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
	 * Missing keys set the file name and prefix to null, and a help key prints usage and exits
	 * with status 0.
	 */
	public void parseParameters(Properties props) {
		parseParametersMongo(props);
		parseParametersConnections(props);
		this.setFileName(props.getProperty("filename"));
		this.setPrefix(props.getProperty("prefix"));
		if (props.containsKey("help")) {
			printUsage();
			System.exit(0);
		}
	}

	public void printUsage() {
		System.err.println("Folder Structure Generator Parameters:");
		System.err.println(
				"-mh  (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
		System.err.println(
				"-mp  (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
		System.err.println(
				"-md  (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
		System.err.println(
				"-mu  (--mongo-user)                         [MANDATORY] : Mongo DB Username");
		System.err.println(
				"-mpw (--mongo-password)                     [MANDATORY] : Mongo DB Password");
		System.err.println(
				"-mcn (--mongo-connection-name)              [OPTIONAL]  : Connection name with all mongo credential");

		System.err.println(
				"-f   (--filename)                           [MANDATORY] : Folder list filename");
		System.err.println(
				"-pr  (--prefix)                             [OPTIONAL]  : Folder name prefix");
		System.err.println(
				"-h   (--help)                               [OPTIONAL]  : Show this text");

	}

	public void run() {
		if (!validateMongoDB()) {
			printUsage();
			return;
		}

		// The client is used only to resolve a named connection and is closed before the factory
		// opens its own connection.
		MongoClient centralMongo = getMongoClient();
		
		if (getMongoConnectionName() != null) {
			initMongoConnection(centralMongo);
		}
		if (centralMongo != null) centralMongo.close();
		
		// validate runs only after the named connection is applied, so settings it supplies count
		// toward the check.
		if (!validate()) {
			printUsage();
			return;
		}
		try {
			EMAFactory emaf = new EMAFactory(this.getMongoHost(), this.getMongoPort(), null, this.getMongoDB(), this.getMongoUser(), this.getMongoPassword());

			emaf.clearDocumentCollections();

			FolderCache fc = emaf.newFolderCache();
			DataFileReader dfr = new DataFileReader(new FileReader(_fileName));
			try {
			// readRow gives one map per line, keyed by column name, and null at end of file, which
			// ends the loop.
			Map<String,String> row = dfr.readRow();
			while (row != null) {
				String path;
				if (_prefix != null) {
					path = _prefix + row.get("folderpath");
				}
				else {
					path = row.get("folderpath");
				}
				LogManager.getLogger(this.getClass()).info("folderpath=" + path, null,null);
				// Null paths and paths of a single space are skipped.
				if (path != null && !" ".equals(path)) {					
					Folder thisFolder = fc.getCreateFolder(path);
					// Each folder from the cache gets the current time as its modify date.
					thisFolder.setModifyDate(new Date());
				}
				row = dfr.readRow();
			}

			} finally {
				dfr.close();
			}

			// Runs only when every row was read without an exception; otherwise the catch prints
			// the error and nothing is written here.
			fc.writeAll();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getPrefix() {
		return _prefix;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	public String getFileName() {
		return _fileName;
	}

	public void setFileName(String fileName) {
		_fileName = fileName;
	}
	
    @Override
    public String decryptPassword(String pass) {
    	return EncryptionUtils.decryptPassword(pass);
    }
	

}
