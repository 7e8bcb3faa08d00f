/*
 * Builds a list file that pairs a source path with a target path for each content object, and can
 * also hand each pair to a FileCopyUtility to copy straight away. main turns command-line options
 * into settings on one instance and then calls run. run reads content rows from a MongoDB
 * collection, or from a JDBC query when no Mongo host is set. Both ways turn each numeric
 * data_ticket into an eight-hex-digit, three-level directory path plus a format extension, and add
 * prefixes from the FileCopyParams and an optional StorageMap. Copies are submitted inside the
 * loop and waited on after it.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.api.util.StorageMap;
import com.weldero.monorail.tools.filecopy.FileCopyParams;
import com.weldero.monorail.tools.filecopy.FileCopyUtility;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.bson.Document;

public class FileListGenerator {
	
	private static final String TOOL_VERSION = "1.3.0";
	
	/**
	 * Holds the prefixes and copy settings; it is built before option parsing, so main can fill it
	 * through getParams.
	 */
	private FileCopyParams params = new FileCopyParams();
	private String listFileName = null;
	private String settingsFileName = null;
	private String storageMapFileName = null;
	/**
	 * Goes between the source and target path on each list line; the default is a single pipe.
	 */
	private String separator = "|";
	
	String _mongoHost = null;
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;
	
	/**
	 * When true, run creates the FileCopyUtility and submits a copy for every line it writes.
	 */
	boolean bCopyNow = false;
	
	String _jdbcDriver = null;
	String _jdbcConnection = null;
	String _jdbcUsername = null;
	String _jdbcPassword = null;
	String _whereClause = null;
	/**
	 * Read only in the Mongo branch, where it makes rows without a contentFileName be looked up in
	 * the relational database.
	 */
	boolean patch = false;
	
	public static void main(String[] args) throws Exception {
		
		FileListGenerator flg = new FileListGenerator();
		
		// Options that take a value consume the next argument through ++ix, so a value-taking
		// option given last throws ArrayIndexOutOfBoundsException. Unknown arguments are skipped,
		// and later repeats of an option overwrite earlier ones.
		for (int ix=0; ix<args.length; ix++) {
			if ( args[ix].equals("-mh") || args[ix].equals("--mongo-host") )
				flg.setMongoHost(args[++ix]);
			else if ( args[ix].equals("-mp") || args[ix].equals("--mongo-port") )
				flg.setMongoPort( Integer.parseInt(args[++ix]) );
			else if ( args[ix].equals("-md") || args[ix].equals("--mongo-db") )
				flg.setMongoDB(args[++ix]);
			else if ( args[ix].equals("-mu") || args[ix].equals("--mongo-user") )
				flg.setMongoUsername(args[++ix]);
			else if ( args[ix].equals("-mpw") || args[ix].equals("--mongo-password") )
				flg.setMongoPassword(args[++ix]);
			else if ( args[ix].equals("-sd") || args[ix].equals("--source-driver") )
				flg.setJdbcDriver(args[++ix]);
			else if ( args[ix].equals("-sc") || args[ix].equals("--source-connection") )
				flg.setJdbcConnection(args[++ix]);
			else if ( args[ix].equals("-su") || args[ix].equals("--source-username") )
				flg.setJdbcUsername(args[++ix]);
			else if ( args[ix].equals("-sp") || args[ix].equals("--source-password") )
				flg.setJdbcPassword(args[++ix]);
			else if ( args[ix].equals("-wh") || args[ix].equals("--where-clause") )
				flg.setWhereClause(args[++ix]);
			
			else if ( args[ix].equals("-spr") || args[ix].equals("--source-prefix") )
				flg.getParams().setSourcePrefix(args[++ix]);
			else if ( args[ix].equals("-dp") || args[ix].equals("--dest-prefix") )
				flg.getParams().setDestPrefix(args[++ix]);
			
			else if ( args[ix].equals("-bs") || args[ix].equals("--buffer-size") )
				flg.getParams().setStreamBufferSize( Integer.parseInt(args[++ix]) );
			else if ( args[ix].equals("-tc") || args[ix].equals("--thread-count") )
				flg.getParams().setThreadCount( Integer.parseInt(args[++ix]) );
			else if ( args[ix].equals("-th") || args[ix].equals("--threshold") )
				flg.getParams().setStreamThreshold( Long.parseLong(args[++ix]) );
			else if ( args[ix].equals("-os") || args[ix].equals("--os-threshold") )
				flg.getParams().setOsThreshold( Long.parseLong(args[++ix]) );
			else if ( args[ix].equals("-osc") || args[ix].equals("--os-script") )
				flg.getParams().setOsScript(args[++ix]);
			else if ( args[ix].equals("-ov") || args[ix].equals("--overwrite"))
				flg.getParams().setOverwrite(true);
			else if ( args[ix].equals("-l") || args[ix].equals("--list"))
				flg.setListFileName(args[++ix]);
			else if ( args[ix].equals("-se") || args[ix].equals("--settings"))
				flg.setSettingsFileName(args[++ix]);
			else if ( args[ix].equals("-sm") || args[ix].equals("--storage-map"))
				flg.setStorageMapFileName(args[++ix]);
			else if ( args[ix].equals("-s") || args[ix].equals("--separator"))
				flg.setSeparator(args[++ix]);
			else if ( args[ix].equals("-cn") || args[ix].equals("--copy-now"))
				flg.setCopyNow(true);
			else if ( args[ix].equals("-pa") || args[ix].equals("--patch"))
				flg.setPatch(true);
		}
		
		flg.run();

	}

	/**
	 * Writes one CRLF-terminated line per content row, in the form sourcePrefix+source, separator,
	 * destPrefix+target. It uses the Mongo source when a Mongo host is set, otherwise the JDBC
	 * source when a driver is set, and otherwise only reports that no source is defined.
	 */
	public void run() throws Exception  {
		
		System.out.println("Running tool version: " + TOOL_VERSION);

		// The list file is opened before a source is chosen, so it is created even when no source
		// is defined; a null list file name makes the File constructor throw NullPointerException.
		FileWriter fwr = new FileWriter(new File(listFileName));
		
		FileCopyUtility fcu = null;
		// fcu stays null unless copying is on, and every later use is guarded by the same flag.
		if ( bCopyNow )
			fcu = new FileCopyUtility(params);
		
		StorageMap sm = null;		
		if ( storageMapFileName != null )
			sm = new StorageMap(storageMapFileName);
		
		long submitted = 0;
		
		String storageName = null;
		String sourceName = null;
		String targetName = null;
		String ticketHex = null;
		String dosext = null;
		long start = System.currentTimeMillis();
		
		if ( this._mongoHost != null ) {
			
			try {
				MongoClient mongoClient = MongoDBUtil.getMongoClient(_mongoHost, _mongoPort, _mongoUsername, _mongoPassword, Integer.MAX_VALUE);
				MongoDatabase db = mongoClient.getDatabase(_mongoDB);
				Properties formats = new Properties();
				// Maps "format.<full_format>" keys to file extensions; a null settings file name
				// throws here, and the outer catch prints it.
				try (FileReader settingsReader = new FileReader(settingsFileName)) {
					formats.load(settingsReader);
				}
				
				FindIterable<Document> allContent = db.getCollection("dmr_content_sp").find();
				
				Connection conn = null;
				PreparedStatement ps = null;
				if ( this.patch ) {
					conn = DriverManager.getConnection(_jdbcConnection, _jdbcUsername, _jdbcPassword);
					conn.setAutoCommit(false);
					ps = conn.prepareStatement("SELECT c.data_ticket AS data_ticket, " +
							"s.name AS name, f.dos_extension AS dos_extension FROM dmr_content_s c, " +
							"dm_store_s s, dm_format_s f WHERE f.name = c.full_format AND " +
							"c.r_object_id = ? AND c.storage_id = s.r_object_id");
				}
				
				MongoCursor<Document> cursor = allContent.iterator();
				
				while ( cursor.hasNext() ) {
					Document dbo = cursor.next();
					
					// Padding with eight zeros and keeping the last eight characters gives a fixed
					// width: data_ticket "255" becomes "ff", then "00000000ff", then "000000ff",
					// so the target path is "00/00/00/ff.".
					String rawHex = "00000000" + Long.toHexString( Long.parseLong((String)dbo.get("data_ticket")));
					ticketHex = rawHex.substring(rawHex.length() - 8);
					// Falls back to the raw format name when the settings file has no extension
					// for it.
					dosext = formats.getProperty("format." + (String)dbo.get("full_format"));
					if ( dosext == null )
						dosext = (String)dbo.get("full_format");
					
					// the 8 hex digits of the ticket form a three-level directory path
					targetName = ticketHex.substring(0,2) + "/" + ticketHex.substring(2,4) + "/" +
							ticketHex.substring(4,6) + "/" + ticketHex.substring(6) + ".";
					
					// "ERROR" stays only in patch mode when no row matches or its storage has no
					// storage map entry. The line is still written and counted.
					sourceName = "ERROR";
					// An explicit contentFileName wins, and that row keeps the ticket-based
					// target.
					if ( dbo.containsKey("contentFileName") )
						sourceName = (String)dbo.get("contentFileName");
					else {
						if ( this.patch ) {
							// The prepared statement is reused for every object, with only the
							// object id rebound.
							ps.setString(1, (String)dbo.get("r_object_id"));
							ResultSet rs = ps.executeQuery();
							if ( rs.next() ) {
								// The extension from the matched row replaces the one from the
								// settings file, so the target written at the append below uses it
								// too.
								dosext = rs.getString("dos_extension");
								storageName = rs.getString("name");
								StorageMap.StorageMapEntry sme = sm == null ? null : sm.getEntryForSource(storageName);
								// Without a storage map entry the line keeps the "ERROR" source, as
								// when no row matches, and the run goes on with the next object.
								if ( sme == null )
									System.out.println("no storage map entry for storage: " + storageName + " of object: " + dbo.get("r_object_id"));
								else {
									// The source path comes from the data_ticket in the relational
									// row, while the target keeps the path built from the Mongo
									// document, so the two can differ.
									String oldRawHex = "00000000" + Long.toHexString(rs.getLong("data_ticket"));
									String oldTicketHex = oldRawHex.substring(oldRawHex.length() - 8);
									sourceName = sme.getSourcePrefix() + oldTicketHex.substring(0,2) + "/" +
											oldTicketHex.substring(2,4) + "/" + oldTicketHex.substring(4,6) + "/" +
											oldTicketHex.substring(6) + "." + dosext;
									targetName = sme.getTargetPrefix() + targetName;
								}
							}
							else
								System.out.println("could not read data_ticket for object: " + dbo.get("r_object_id"));
							// Closed on each pass because a new result set is opened per object.
							rs.close();
						}
						else
							sourceName = targetName + dosext;
					}
					// The extension is added last, after any storage target prefix was put in
					// front of the path.
					targetName += dosext;
					
					// The list gets the global prefixes, but copyFile below receives the names
					// without them.
					fwr.write( getParams().getSourcePrefix() + sourceName);
					fwr.write( separator );
					fwr.write( getParams().getDestPrefix() + targetName );
					fwr.write("\r\n");
					
					if ( bCopyNow )
						fcu.copyFile(sourceName, targetName, 1);
					
					submitted++;
				}
				
				// On an exception these closes are skipped; the catch only prints the trace and
				// run goes on to the copy wait and the summary.
				if ( ps != null )
					ps.close();
				if ( conn != null )
					conn.close();
				fwr.close();
				
			}
			catch ( Exception exc ) {
				exc.printStackTrace();
			}
			finally {
				fwr.close();
			}
		}
		else if ( this._jdbcDriver != null ) {
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			try {
			// Loads the driver class by name; unlike the Mongo branch, this branch has no catch,
			// so SQL errors propagate after the finally block.
			Class.forName(_jdbcDriver);
			conn = DriverManager.getConnection(_jdbcConnection, _jdbcUsername, _jdbcPassword);
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			// Selects content rows whose parent object matches the where-clause text, which is
			// inserted verbatim into the subquery, so it must be valid SQL against
			// dm_sysobject_sp. A null where clause becomes the literal text "null".
			String sql = "SELECT c.data_ticket AS data_ticket, s.name AS name, f.dos_extension AS dos_extension FROM dmr_content_s c, dmr_content_r r, dm_filestore_sp s, dm_format_s f WHERE c.r_object_id = r.r_object_id AND c.storage_id = s.r_object_id AND c.format = f.r_object_id AND r.parent_id IN (SELECT " +
					"r_object_id FROM dm_sysobject_sp WHERE " + this._whereClause + ")";
			rs = stmt.executeQuery(sql);
			while ( rs.next() ) {
				// Same fixed-width hex padding as the Mongo branch; the ticket is read as a string
				// and parsed, so a non-numeric value throws NumberFormatException.
				String rawHex = "00000000" + Long.toHexString(Long.parseLong(rs.getString("data_ticket")));
				ticketHex = rawHex.substring(rawHex.length() - 8);
				dosext = rs.getString("dos_extension");
				String name = rs.getString("name");
				
				
				targetName = ticketHex.substring(0,2) + "/" + ticketHex.substring(2,4) + "/" +
						ticketHex.substring(4,6) + "/" + ticketHex.substring(6) + "." + dosext;	
				
				// Source and target share one relative path; only the prefixes separate them.
				sourceName = targetName;
				
				String sourcePrefix = "";
				String targetPrefix = "";
				// Rows whose storage name has no map entry, or any row when no map was given, get
				// empty storage prefixes. A matching entry's prefixes get a "/" appended, unlike
				// the Mongo patch path, which adds none.
				if ( sm != null ) {
					StorageMap.StorageMapEntry sme = sm.getEntryForSource(name);
					if ( sme != null ) {
						sourcePrefix = sme.getSourcePrefix() + "/";
						targetPrefix = sme.getTargetPrefix() + "/";
					}
				}
				
				
				fwr.write(getParams().getSourcePrefix() + sourcePrefix + sourceName);
				fwr.write( separator );
				fwr.write(getParams().getDestPrefix() + targetPrefix + targetName );
				fwr.write("\r\n");
				
				if ( bCopyNow )
					fcu.copyFile(sourcePrefix + sourceName, targetPrefix + targetName, 1);
				
				submitted++;
			}
			
			fwr.close();
			}
			finally {
				if ( rs != null )
					rs.close();
				if ( stmt != null )
					stmt.close();
				if ( conn != null )
					conn.close();
				fwr.close();
			}
		}
		else
			System.out.println("No source defined for content data!");
		
		// stopNewTasks comes before waitForCompletion so the wait covers only the copies already
		// submitted; this runs after a caught Mongo failure too.
		if ( bCopyNow ) {
			fcu.stopNewTasks();
			fcu.waitForCompletion();
			System.out.println("Copied: " + fcu.getSubmitCount() + " Total Size: " + fcu.getTotalSize());
		}
		
		long now = System.currentTimeMillis();		
		// submitted counts written list lines, including "ERROR" lines, not finished copies.
		System.out.println("Processed "+submitted+" files in "+(now-start)+"ms");
	}

	/**
	 * Not checked by run, which opens the list file without testing for a name.
	 */
	public boolean hasListFileName() {
		return listFileName != null;
	}

	public String getListFileName() {
		return listFileName;
	}

	public void setListFileName(String listFileName) {
		this.listFileName = listFileName;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getMongoHost() {
		return _mongoHost;
	}

	/**
	 * A non-null host alone makes run take the Mongo branch, whatever JDBC settings were also
	 * given.
	 */
	public void setMongoHost(String _mongoHost) {
		this._mongoHost = _mongoHost;
	}

	public int getMongoPort() {
		return _mongoPort;
	}

	/**
	 * The default -1 is passed unchanged to MongoDBUtil.getMongoClient when no port option is
	 * given.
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

	public FileCopyParams getParams() {
		return params;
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

	public String getSettingsFileName() {
		return settingsFileName;
	}

	/**
	 * Required only by the Mongo branch, which loads format-to-extension properties from this
	 * file.
	 */
	public void setSettingsFileName(String settingsFileName) {
		this.settingsFileName = settingsFileName;
	}

	public boolean isCopyNow() {
		return bCopyNow;
	}

	public void setCopyNow(boolean bCopyNow) {
		this.bCopyNow = bCopyNow;
	}

	public String getJdbcDriver() {
		return _jdbcDriver;
	}

	/**
	 * Selects the JDBC branch only while no Mongo host is set; the Mongo patch lookup uses just
	 * the connection string and credentials.
	 */
	public void setJdbcDriver(String _jdbcDriver) {
		this._jdbcDriver = _jdbcDriver;
	}

	public String getJdbcConnection() {
		return _jdbcConnection;
	}

	public void setJdbcConnection(String _jdbcConnection) {
		this._jdbcConnection = _jdbcConnection;
	}

	public String getJdbcUsername() {
		return _jdbcUsername;
	}

	public void setJdbcUsername(String _jdbcUsername) {
		this._jdbcUsername = _jdbcUsername;
	}

	public String getJdbcPassword() {
		return _jdbcPassword;
	}

	public void setJdbcPassword(String _jdbcPassword) {
		this._jdbcPassword = _jdbcPassword;
	}

	public String getWhereClause() {
		return _whereClause;
	}

	/**
	 * Used only by the JDBC branch, as the condition of the parent-object subquery.
	 */
	public void setWhereClause(String _whereClause) {
		this._whereClause = _whereClause;
	}

	public String getStorageMapFileName() {
		return storageMapFileName;
	}

	/**
	 * Used as the path for StorageMap; the map is loaded only when this is non-null.
	 */
	public void setStorageMapFileName(String storageMapFileName) {
		this.storageMapFileName = storageMapFileName;
	}

	public boolean isPatch() {
		return patch;
	}

	/**
	 * Has no effect in the JDBC branch.
	 */
	public void setPatch(boolean patch) {
		this.patch = patch;
	}

}
