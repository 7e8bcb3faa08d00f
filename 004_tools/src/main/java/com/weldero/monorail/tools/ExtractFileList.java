/*
 * Builds a list of source and target file paths for content objects, one pipe-separated line per
 * object, for a later copy step. Parameters come from an optional properties file and then from
 * command-line flags. run() validates them, opens one JDBC connection, loads store ids to store
 * names, and reads content rows from either a Mongo collection or the dmr_content_s table. For
 * each row the store name selects a storage-map entry that supplies the two path prefixes. The
 * data ticket and the format's extension supply the relative path that both sides share, and
 * extensions are looked up lazily and cached.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.api.util.StorageMap;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.tools.util.queries.AbstractQuerySource;
import com.weldero.monorail.tools.util.queries.JdbcSource;
import com.weldero.monorail.tools.util.queries.MongoCollectionSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class ExtractFileList extends InputParameters{

	String _whereClause = null;
	/**
	 * Stays null if loading fails, because loadStorageMap only logs the error; validate() then
	 * rejects the run.
	 */
	StorageMap _storageMap = null;
	/**
	 * Store object id to store name, filled once per run by loadFileStoreMap before any content
	 * row is read.
	 */
	Map<String,String> _filestoreMap = new HashMap<String,String>();
	String _fileCopyList = null;
	Logger lgr = LogManager.getLogger(this.getClass().getName());
	/**
	 * Cache of format id to extension, shared by every row in a run so each format is normally
	 * queried once.
	 */
	HashMap<String,String> formatToDosExt = new HashMap<String, String>();

	private Level logLevel;

	/**
	 * Leaves every parameter unset; callers must parse parameters before run().
	 */
	public ExtractFileList() {
		super();
	}

	public ExtractFileList(String[] args) {
		parseParameters(args);
	}
	
	public ExtractFileList(Properties props) {
		parseParameters(props);
	}

	public static void main(String[] args) {
		ExtractFileList ext  = new ExtractFileList(args);
		
		ext.run();
		
	}
	
	/**
	 * Defaults from the file named by the options.default system property are applied first. The
	 * flags below are applied afterwards, so a flag given in both places takes its command-line
	 * value.
	 */
	public void parseParameters(String[] args)
	{
		
        String propsFile = System.getProperty("options.default");
        
        if ( propsFile != null )
        	parseParameters(PropertyUtility.readFromFile(propsFile));
	
		try
		{
			parseParametersMongo(args);
	
			parseParametersSourceDB(args);
	
			parseParametersConnections(args);
			
			// Value flags read the next argument. A missing value throws, which prints usage and
			// ends the process with status 1. Flags not listed here are left to the calls above.
			for ( int ix = 0; ix < args.length; ix++ )
			{
				if (   args[ix].equals("-sm") || args[ix].equals("--storage-map") )
					loadStorageMap(args[++ix]);
				else if (   args[ix].equals("-fl") || args[ix].equals("--filecopy-list") )
					setFileCopyList(args[++ix]);
				else if (   args[ix].equals("-wh") || args[ix].equals("--where-clause") )
					setWhereClause(args[++ix]);
				else if (   args[ix].equals("-ds") || args[ix].equals("--db-schema") )
					setSchema(args[++ix]);
				else if (    args[ix].equals("-l") || args[ix].equals("--log-level") )
					setLogLevel(args[++ix]);
				else if (    args[ix].equals("-h") || args[ix].equals("--help") )
				{
					// Help ends the process immediately with status 0, even if other flags follow.
					printUsage();
					System.exit(0);
				}
			}
		}
		catch (Exception exc )
		{
				System.err.println("ERROR: Invalid parameters " + exc.getMessage());
				printUsage();
				System.exit(1);
		}
			
	}

	/**
	 * setFileCopyList is called even when the key is absent, so a missing key resets the list name
	 * to null and run() then falls back to its default name.
	 */
	public void parseParameters(Properties props) {
		parseParametersMongo(props);
		parseParametersSourceDB(props);
		parseParametersConnections(props);
		setFileCopyList(props.getProperty("filecopy-list"));
		if ( props.containsKey("storage-map" ))
			loadStorageMap( props.getProperty("storage-map") );
		
		// Unlike the -h flag, this prints usage but does not exit.
		if ( props.containsKey("help" ))
			printUsage();
	}
	
	public void printUsage()
	{
		System.err.println("ExtractFileList Parameters:");
		System.err.println("-sd (--source-driver) <driver class>         [MANDATORY] : Source JDBC driver to use for connection");
		System.err.println("-sc (--source-connection) <connect string>   [MANDATORY] : Source JDBC connection string");
		System.err.println("-su (--source-user)                          [MANDATORY] : Source JDBC username");
		System.err.println("-sp (--source-password)                      [MANDATORY] : Source JDBC password");
		System.err.println("If mongo information is provided, list is extracted from mongo");
		System.err.println("-mh (--mongo-host)                           [OPTIONAL]  : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port)                           [OPTIONAL]  : Mongo DB Port number");
		System.err.println("-md (--mongo-db)                             [OPTIONAL]  : Mongo DB Database name");
		System.err.println("-mu (--mongo-user)                           [OPTIONAL]  : Mongo DB username");
		System.err.println("-mpw (--mongo-password)                      [OPTIONAL]  : Mongo DB password");
		System.err.println("If no mongo information is provided, list is extracted from DB, optional where clause on dmr_content_s");
		System.err.println("-wh (--where-clause)                         [OPTIONAL]  : SQL where clause defines content objects to extract");
		System.err.println("-sm (--storage-map) <map file>               [MANDATORY] : Storage map if copying content");
		System.err.println("-fl (--filecopy-list) < file>                 [OPTIONAL]  : FileCopy list that will be generated");
		System.err.println("-ds  (--db-schema)                           [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-scn (--source-connection-name)              [OPTIONAL]  : Connection name with all source DB credential");
		System.err.println("-mcn (--mongo-connection-name)               [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-h (--help)                                  [OPTIONAL]  : Show this text");

	}

	@Override
	public boolean validate()
	{
		boolean ret = true;
		
		// Mongo is checked only when it is the source (-mh); the list is read from the database otherwise
		ret = !isMongoSource() || validateMongoDB();
		// validateSourceDB() is called before the && so it still runs and reports its own problems
		// when the Mongo check already failed.
		ret = validateSourceDB() && ret;
		if (_storageMap == null) {
			System.err.println("Storage map must be provided!");
			ret = false;
		}
		
		return ret;
	}

	/**
	 * An IOException is logged and swallowed, leaving the previous map, or null, in place.
	 */
	public void loadStorageMap(String file) {
		try {
			_storageMap = new StorageMap(file);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			lgr.error("Exception in loadStorageMap", ioe);
		}
	}


	public void run() {
		
		// The client is only used to resolve named connections into credentials and is closed
		// before any data is read.
		MongoClient cm = getMongoClient();

		if ( getSourceConnectionName() != null || getMongoConnectionName() != null ) {
			initSourceConnection(cm);
			initMongoConnection(cm);
		}
		if (cm != null) cm.close();

		// Validation runs after named connections are resolved, because those may fill the
		// credentials being checked.
		if ( ! validate() )
		{
			printUsage();
			return;
		}
		
		FileWriter fwr = null;
		AbstractQuerySource qrysrc = null;
		Connection con = null;
		try {

			// Default output is extractFileCopyList.txt in the working directory.
			if ( getFileCopyList() == null)
				setFileCopyList("extractFileCopyList.txt");
			
			fwr = new FileWriter(new File(getFileCopyList()));

			Class.forName(getSourceJdbcDriver());
			// This single connection serves the store-map load, the per-row format lookups and,
			// when Mongo is not the source, the content query itself.
			con = DriverManager.getConnection(getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
			
			loadFileStoreMap(con);
			
			lgr.info("Starting file copy list extraction");
			
			if ( isMongoSource() ) {
				MongoCollectionSource mongosrc = new MongoCollectionSource();
				mongosrc.init(getMongoHost(), getMongoPort(), getMongoUser(), getMongoPassword(), getMongoDB(), "dmr_content_sp", "data_ticket");
				qrysrc = mongosrc;
			}
			else {
				JdbcSource jdbcsrc = new JdbcSource();
				jdbcsrc.setLogLevel(logLevel);
				// The optional clause is wrapped in parentheses, so a clause such as a OR b
				// combines as one condition. getSchema() is prepended as-is to the table name.
				if ( getWhereClause() == null )
					jdbcsrc.init(con, "SELECT r_object_id, data_ticket, storage_id, format  FROM " + getSchema() + "dmr_content_s");
				else
					jdbcsrc.init(con, "SELECT r_object_id, data_ticket, storage_id, format  FROM " + getSchema() + "dmr_content_s WHERE (" + getWhereClause() + ")");
				qrysrc = jdbcsrc;
			}
				
			Map<String, String> contDbo = null;
			
			// next() returns one row as column-name to value, and null once the source is
			// exhausted.
			while ( ( contDbo = qrysrc.next() ) != null )
			{
				String dataTicket = contDbo.get("data_ticket");	
				
				if ( dataTicket == null || "unassigned".equals(dataTicket)) {
					lgr.fatal("data_ticket cannot be null ot unassigned. r_object_id is:" + contDbo.get("r_object_id"));
	 				continue;
				}
				
				String srcStorageId = contDbo.get("storage_id");
				// Rows without a storage id, or with the zero id checked here, are skipped without
				// logging.
				if ( srcStorageId == null || "0000000000000000".equals(srcStorageId) )
					continue;
				
				String format = contDbo.get("format");
				String sourceFilestore = _filestoreMap.get(srcStorageId);
	
				String sourceRootPath = null;
				String destRootPath = null;
				
				// Rows whose store has no storage-map entry are logged and skipped, so the output
				// holds only mappable files.
				StorageMap.StorageMapEntry en = _storageMap.getEntryForSource(sourceFilestore);
				if ( en != null ) {
					sourceRootPath = en.getSourcePrefix();
					destRootPath = en.getTargetPrefix();
				} else {
					lgr.fatal("Entry for source filestore '" + sourceFilestore + "' was not provided in the storage map file" );
					continue;
				}
				
				// data ticket as 8 hex digits, split into the xx/xx/xx/xx directory layout
				String rawHex = "00000000" + Long.toHexString(Long.parseLong(dataTicket));
				// Example: ticket 305419896 is hex 12345678, which becomes the path 12/34/56/78.
				// Ticket 255 is padded to 000000ff, giving 00/00/00/ff. A ticket that is not a
				// decimal number throws, which ends the whole loop in the catch below.
				String ticketHexSrc = rawHex.substring(rawHex.length() - 8);
				
				String dosext = getExtensionForFormatID(con, format);
				
				String relPath = null;
				
				// A null or blank extension leaves the file name without a dot.
				if ( dosext != null && !dosext.trim().isEmpty() ) 
					relPath = ticketHexSrc.substring(0, 2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/" + ticketHexSrc.substring(6) + "." + dosext;
				else
					relPath = ticketHexSrc.substring(0, 2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/" + ticketHexSrc.substring(6);
				// Prefixes are joined directly to the relative path, so any separator must already
				// end each prefix. Example line: srcroot/12/34/56/78.pdf|dstroot/12/34/56/78.pdf
				// followed by CRLF.
				fwr.write(sourceRootPath + relPath + "|" + destRootPath + relPath );
				
				fwr.write("\r\n");
			}
			qrysrc.close();
			// Setting this to null stops the finally block from closing the source a second time.
			qrysrc = null;
			fwr.close();
			
			
		}
		catch (Exception e )
		{
			// Any failure ends the extraction at that row; lines already written stay in the file.
			e.printStackTrace();
		}
		finally {
			try { if ( qrysrc != null ) qrysrc.close(); } catch (Exception ce) { ce.printStackTrace(); }
			try { if ( fwr != null ) fwr.close(); } catch (Exception ce) { ce.printStackTrace(); }
			try { if ( con != null ) con.close(); } catch (Exception ce) { ce.printStackTrace(); }
		}
	}

	/**
	 * Any SQL error is rethrown unchecked, which aborts run() before the output loop starts.
	 */
	private void loadFileStoreMap( Connection con )
	{
		try {
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT r_object_id AS id, name AS name FROM " + getSchema() + "dm_store_sp");

			while (rs.next()) {
				_filestoreMap.put(rs.getString("id"), rs.getString("name"));
			}
			
			rs.close();
			stmt.close();
		}
		catch (SQLException sqlexc)
		{
			sqlexc.printStackTrace();
			throw new RuntimeException(sqlexc);
		}
	}
	
	private String getExtensionForFormatID(Connection con, String formatID)
	{
		String value = formatToDosExt.get(formatID);
		
		// Only a non-null extension is served from the cache. A format with no row, or a null
		// extension, is queried again each time it appears.
		if ( value == null ) {
			PreparedStatement stmt = null;
			try {
				stmt = con.prepareStatement("SELECT dos_extension FROM "+ getSchema() + "dm_format_s WHERE r_object_id = ?");
				stmt.setString(1, formatID);
				ResultSet rs = stmt.executeQuery();

				if (rs.next()) {
					value = rs.getString("dos_extension");
					formatToDosExt.put(formatID, value);
				}
				
				rs.close();
				stmt.close();
			}
			catch (SQLException sqle)
			{
				sqle.printStackTrace();
				// On failure the method returns null, so the row's path gets no extension.
				LogManager.getLogger(this.getClass()).error("Exception in getExtensionForFormatID", null, sqle);
			}
			finally {
				try { if ( stmt != null ) stmt.close(); } catch (SQLException ce) { ce.printStackTrace(); }
			}
		}
		
		return value;
	}
	
	public boolean isMongoSource()
	{
		// A Mongo host alone selects Mongo as the content source; other Mongo settings are only
		// checked by validate().
		return ( getMongoHost() != null );
	}

	public String getFileCopyList() {
		return _fileCopyList;
	}

	public void setFileCopyList(String _fileCopyList) {
		this._fileCopyList = _fileCopyList;
	}

	@Override
	public String getWhereClause() {
		return _whereClause;
	}

	public void setWhereClause(String _whereClause) {
		this._whereClause = _whereClause;
	}

	public Level getLogLevel() { return logLevel; }

	public void setLogLevel( Level logLevel ) 
	{
		this.logLevel = logLevel;

		// getLoggerConfig returns the closest configured ancestor when this exact logger name has
		// none, so the new level applies to every logger sharing that config.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config.getLoggerConfig(lgr.getName());
		loggerConfig.setLevel(logLevel);
		ctx.updateLoggers();

	}

	public void setLogLevel(String logLevelStr)
	{
		// Level.toLevel returns DEBUG for a name it does not recognise.
		setLogLevel( Level.toLevel(logLevelStr) );
	}

	@Override
	public String decryptPassword( String pass )
	{
		return EncryptionUtils.decryptPassword(pass);
	}
}
