/*
 * Connects a migration tool to a Google Cloud Storage bucket that acts as a source or target
 * store, and supplies the SQL the tool uses to move content rows to that store. One of the two
 * init methods must run first. It reads the project, token file, bucket and optional host from the
 * storage properties, keyed by role, then opens the storage client. getID streams the content rows
 * held in this store. generateID turns a content id into an object name. The two statement getters
 * return update templates that bind rows to the new storage id.
 */
package com.weldero.monorail.storage;

import com.filepool.fplibrary.FPLibraryException;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.weldero.monorail.common.InputParameters;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GoogleCloud implements IStorage {

	private static final Logger lgr = Logger.getLogger(GoogleCloud.class);

	/**
	 * Static, so every GoogleCloud instance shares one value; whichever init ran last decides the
	 * property prefix that all later reads use.
	 */
	public static String TYPE; // src | trg

	public static final String STORAGE = "GCS";
	public static final String PROJECTID = "projectid";
	public static final String TOKENPATH = "tokenpath";
	public static final String BUCKETNAME = "bucket";
	/** Optional: the storage service's address (e.g. a stand-in server); Google's own when unset. */
	public static final String HOST = "host";

	/**
	 * The r_object_id of the store row named in init; it stays null when no row matches, and getID
	 * then filters on that value.
	 */
	private String storageID;
	/**
	 * Parameters, in order: a_storage_type and r_object_id.
	 */
	public String prepStmtSysObject;
	/**
	 * Parameters, in order: storage_id, i_contents and r_object_id; data_ticket is always written
	 * as 1.
	 */
	public String prepStmtContent;
	public String storageName;
	private Connection conn;
	private InputParameters params;
	private Storage storageService;
	private String projectId;
	private String pathToToken;
	private String bucketName;
	private String host;

	@Override
	public Object getSession() throws FPLibraryException {
		// Lazy creation lets modes that skipped the session in init still get a client on first
		// use; a failure propagates as IllegalStateException.
		if (storageService == null)
			createSession();
		return storageService;
	}

	@SuppressWarnings("static-access")
	@Override
	public void init(String store, InputParameters params, Connection conn)
			throws SQLException, Exception {
		// The store name decides the role, which then picks the property prefix; a name matching
		// neither store only logs an error, and TYPE keeps its previous value.
		if (params.getSourceStore() == store)
			this.TYPE = "src";
		else if (params.getTargetStore() == store)
			this.TYPE = "trg";
		else
			lgr.error("Store Name mismatch");

		this.conn = conn;
		this.params = params;

		prepStmtSysObject = "update " + params.getDbSchema() + "dm_sysobject_s "
				+ "set a_storage_type=?, i_vstamp=i_vstamp+1 " + "where r_object_id=?";
		prepStmtContent = "update " + params.getDbSchema() + "dmr_content_s "
				+ "set storage_id=?, i_contents=?, i_vstamp=i_vstamp+1, data_ticket=1 " + "where r_object_id=? ";
		
		Properties storageParamFile = params.getStorageParamFile();
		// Keys have the form role.gcs.name, e.g. "src.gcs.projectid" for a source store.
		projectId = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + PROJECTID);
		pathToToken = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + TOKENPATH);
		bucketName = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + BUCKETNAME);
		host = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + HOST);
		
		String sqlStore = "select r_object_id from " + params.getDbSchema()
				+ "dm_rest_store_sp where name = ?";
		PreparedStatement stmt = this.conn.prepareStatement(sqlStore);
		stmt.setString(1, store);
		ResultSet rsStore = stmt.executeQuery();
		if (rsStore.next())
			storageID = rsStore.getString(1);
		rsStore.close();
		stmt.close();

		try {
			// The client is only opened up front in these four modes; any failure ends the process
			// with exit code 1.
			if (params.getMode().equalsIgnoreCase("full") || params.getMode().equalsIgnoreCase("copy")
					|| params.getMode().equalsIgnoreCase("compare") || params.getMode().equalsIgnoreCase("restart")) 
				createSession();
		} catch (Exception e) {
			lgr.error("Failed to Initialize Azure Session");
			e.printStackTrace();
			System.exit(1);
		}
	}

	@SuppressWarnings("static-access")
	public void init(InputParameters params) {
		this.params = params;
		// This variant always acts as a target, skips the database lookup and statement setup, and
		// opens the client at once.
		this.TYPE = "trg";

		Properties storageParamFile = params.getStorageParamFile();
		projectId = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + PROJECTID);
		pathToToken = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + TOKENPATH);
		bucketName = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + BUCKETNAME);
		host = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + HOST);

		try {
			createSession();
		} catch (Exception e) {
			lgr.error("Failed to Initialize Azure Session");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Reads credentials from the token file. Every failure is logged and rethrown, so init's
	 * failure handler runs and getSession never hands out a null session.
	 */
	private void createSession() {
		try {
            Credentials credentials;
            // try-with-resources closes the token file once the credentials have been parsed.
            try (FileInputStream tokenStream = new FileInputStream(pathToToken)) {
                credentials = GoogleCredentials.fromStream(tokenStream);
            }
            StorageOptions.Builder builder = StorageOptions.newBuilder()
					.setCredentials(credentials)
	                .setProjectId(projectId);
            // With no host property the builder keeps its default endpoint.
            if (host != null)
                builder.setHost(host);
            storageService = builder.build().getService();
		} catch (Exception e) {
			lgr.error(e);
			e.printStackTrace();
			throw new IllegalStateException("Failed to create Google Cloud session", e);
		}
	}

	@Override
	public void deInit() throws FPLibraryException {
		// Closes the client only if a session was ever created; close errors are logged, not
		// thrown.
		try { 
		       if(storageService != null) { 
		    	   storageService.close();
		       } 
		    } catch (Exception e){ 
		    	lgr.error(e);
				e.printStackTrace();
		    } 		
	}

	@Override
	public ResultSet getID() throws SQLException {

		Statement stmt = conn.createStatement();
		String sqlStore = "";
		// With a content where clause the parent id comes straight from dmr_content_r, and
		// dm_sysobject_s is left out of the join.
		if(params.getIsContentWhereClause()) {
			// The caller's where clause is appended as-is after the storage filter, so it must
			// start with its own connector, e.g. " and ...".
			sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, "
					+ "cr.parent_id as sObjID, f.name as format_name, cs.rendition as ren, "
					+ "cs.full_content_size as cntsize from " 
					+ params.getDbSchema() + "dmr_content_s cs," + params.getDbSchema() + "dmr_content_r cr, " 
					+ params.getDbSchema() + "dm_format_s f where "
					+ "cr.r_object_id=cs.r_object_id and "
					+ "f.r_object_id = cs.format and "
					+ "cs.storage_id='" + storageID + "' "
					+ params.getWhereClause();
		} else {
			sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, "
					+ "s.r_object_id as sObjID, f.name as format_name, cs.rendition as ren, "
					+ "cs.full_content_size as cntsize from " 
					+ params.getDbSchema() + "dmr_content_s cs," + params.getDbSchema() + "dmr_content_r cr, " 
					+ params.getDbSchema() + "dm_sysobject_s s, " + params.getDbSchema() + "dm_format_s f where "
					+ "s.r_object_id = cr.parent_id "
					+ "and cr.r_object_id=cs.r_object_id "
					+ "and f.r_object_id = cs.format "
					+ "and cs.storage_id='" + storageID + "' "
					+ params.getWhereClause();			
		}
		lgr.info("Content select query: " + sqlStore);		
		// The fetch size must be set before executing, and the statement stays open behind the
		// returned ResultSet.
		stmt.setFetchSize(params.getFetchSize());
		return stmt.executeQuery(sqlStore);
	}

	@Override
	public String generateID(String contentId) {
		// The id must be exactly 16 characters: the first two are dropped and the rest split
		// 6/2/2/2/2, so "0601e24080001234" becomes "01e240/80/00/12/34.dat".
		Pattern pattern = Pattern.compile("..(......)(..)(..)(..)(..)");
		Matcher matcher = pattern.matcher(contentId); 
		matcher.matches();
				
		return String.format("%s/%s/%s/%s/%s.dat", 
				matcher.group(1),matcher.group(2),matcher.group(3),matcher.group(4),matcher.group(5));
	}

	@Override
	public String getStorageType() {
		return STORAGE;
	}

	@Override
	public String getStorageID() {
		return storageID;
	}

	@Override
	public String getSysObjectStmt() {
		return prepStmtSysObject;
	}

	@Override
	public String getContentStmt() {
		return prepStmtContent;
	}

	@Override
	public String getDctmPath(String id, String format) {
		// The stored path equals the object name from generateID, so the format is ignored.
		return id;
	}
	
	public String getbucketName() {
		return bucketName;
	}
}
