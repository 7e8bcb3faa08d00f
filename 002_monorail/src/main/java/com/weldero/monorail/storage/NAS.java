/*
 * Maps content kept on a file share, laid out by data ticket, for a migration tool, serving as
 * either the source or the target store. init must run first. It works out the role, requires a
 * path prefix from the storage properties and looks up the store's id and extension flag. For a
 * target it also creates a ticket factory. getID streams this store's content rows. generateID and
 * getDctmPath then produce a new ticket and its path. getPath finds where an existing file lives.
 * When the S3 path option is on and the store is a target, all three switch to an object-key
 * layout under the prefix.
 */
package com.weldero.monorail.storage;

import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.util.DataTicketFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class NAS implements IStorage {

	private static final Logger lgr = Logger.getLogger(NAS.class);

	private static String EXTENSION_NOT_FOUND = "Exception in getExtensionForFormatID";
	private static String FILE_NOT_FOUND = "Exception in finding the file";
	

	public static final String STORAGE = "NAS";
	public static final String PREFIX = "prefix";
	/**
	 * Static and shared by all NAS instances, while isTargetStore belongs to each instance; init
	 * and initNAS overwrite it.
	 */
	public static String TYPE; // src | trg

	private String prepStmtSysObject;
	private String prepStmtContent;
	public InputParameters params;

	/**
	 * Cache of format id to file extension, filled lazily by getExtensionForFormatID.
	 */
	HashMap<String, String> formatToDosExt = new HashMap<String, String>();
	private String NASPrefix;
	private Connection conn;
	private Connection connection = null;
	/**
	 * Holds the statement from the latest getID call so that deInit can close it.
	 */
	Statement stmt = null;
	private String storageID;
	public String storageName;
	private DataTicketFactory dtfactory;
	/**
	 * Stays true when the store lookup finds no row.
	 */
	private boolean useExtensions = true;
	private boolean isTargetStore = false;

	@Override
	public void init(String store, InputParameters params, Connection conn) throws Exception {
		lgr.info("NAS Initialization Started");
		
		this.conn = conn;	
		this.params = params;
		// Any store other than the source is treated as the target.
		if(params.getSourceStore() == store)
			NAS.TYPE = "src";
		else {
			NAS.TYPE = "trg";
			isTargetStore = true;
		}

		prepStmtSysObject = "update " + params.getDbSchema() + "dm_sysobject_s " + "set a_storage_type=?, i_vstamp=i_vstamp+1 " + "where r_object_id=?";
		// Parameters, in order: storage_id, data_ticket and r_object_id; i_contents is set to a
		// single space.
		prepStmtContent = "update " + params.getDbSchema() + "dmr_content_s " + "set storage_id=?, i_contents= ' ', i_vstamp=i_vstamp+1, data_ticket=? " + "where r_object_id=? ";
		
		Properties storageParamFile = params.getStorageParamFile();
		NASPrefix = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + PREFIX);
		// A missing or blank prefix aborts init before any database work.
		if (NASPrefix == null || NASPrefix.trim().equals("")) {
			throw new Exception("NASPrefix is required");
		}
		
		this.storageName = store;
		String sqlStore = "select r_object_id, use_extensions from " + params.getDbSchema()	+ "dm_filestore_sp where name = ?";
		PreparedStatement stmt = conn.prepareStatement(sqlStore);
		stmt.setString(1, store);
		ResultSet rsStore = stmt.executeQuery();
			if (rsStore.next()){
				storageID = rsStore.getString(1);
				useExtensions = rsStore.getBoolean(2);
			}
		lgr.info("Intialized '" + TYPE + "-' Storage: " + storageID + ", Use Extensions: " + useExtensions);
		rsStore.close();
		stmt.close();
		
		// Only target stores need new tickets, so only they get a factory.
		if(NAS.TYPE.equalsIgnoreCase("trg")) {
			dtfactory = new DataTicketFactory(conn, 100000);
		}
		
		lgr.info("NAS Initialization Completed");
	}

	/**
	 * A lightweight target setup that reads only the prefix; storage id, statements and ticket
	 * factory are left unset.
	 */
	public void initNAS(InputParameters params, Connection conn) throws Exception {
		NAS.TYPE = "trg";
		isTargetStore = true;
		this.params = params;
		this.conn = conn;

		Properties storageParamFile = params.getStorageParamFile();
		NASPrefix = storageParamFile.getProperty(TYPE + "." + STORAGE.toLowerCase() + "." + PREFIX);
		if (NASPrefix == null || NASPrefix.trim().equals("")) {
			throw new Exception("NASPrefix is required");
		}
	}
	
	/**
	 * Reads the prefix under the given role's key without changing TYPE or isTargetStore.
	 */
	public void initNASWithType(InputParameters params, Connection conn, String type) throws Exception {
		this.params = params;
		this.conn = conn;

		Properties storageParamFile = params.getStorageParamFile();
		NASPrefix = storageParamFile.getProperty(type + "." + STORAGE.toLowerCase() + "." + PREFIX);
		if (NASPrefix == null || NASPrefix.trim().equals("")) {
			throw new Exception("NASPrefix is required");
		}
	}
	
	public String getNasPrefix() {
		return NASPrefix;
	}

	@Override
	public String generateID(String objId) {
		// The object-key layout is used only when the S3 option is on and this instance is a
		// target; every other case uses ticket folders.
		if (params.isS3Path() && isTargetStore)
			return generateIdS3(objId);
		else
			return generateIdNAS(objId);
	}
	
	@Override
	public String getDctmPath(String dataTicket, String extension) {
		if (params.isS3Path() && isTargetStore)
			return getDctmPathS3(dataTicket);
		else
			return getDctmPathNAS(dataTicket, extension);
	}
	
	private String generateIdNAS(String objId) {
			// dtfactory exists only after init ran for a target store; any exception is logged and
			// the method returns null instead of an id.
			try {
				return dtfactory.getID(storageID);
			} catch (Exception e) {
				lgr.error(e.getMessage(),e);
				e.printStackTrace();
				return null;
			}			
	}
	
	private String getDctmPathNAS(String dataTicket, String extension) {		
		// The ticket is padded and cut to its low 32 bits in hex: "74565" gives "00012345" and so
		// prefix/00/01/23/45, while "-2147483647" gives "80000001".
		String rawHex = "00000000"+ Long.toHexString(Long.parseLong(dataTicket));
		String ticketHexSrc = rawHex.substring(rawHex.length()-8);
		
		String relPath = null;
		if (extension != null && !extension.trim().isEmpty()) {
			// The first six hex digits become three folder levels and the last two the file name.
			relPath = NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/"
					+ ticketHexSrc.substring(6) + "." + extension;
		} else {
			lgr.warn("Content file extension not found in properties file");
			relPath = NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/"
					+ ticketHexSrc.substring(6);
		}
		return relPath;
	}

	private String generateIdS3(String objId) {
		// Expects a 16-character id, drops the first two characters and splits the rest 6/2/2/2/2
		// into a ".dat" key.
		Pattern pattern = Pattern.compile("..(......)(..)(..)(..)(..)");
		Matcher matcher = pattern.matcher(objId);
		matcher.matches();

		return String.format("%s/%s/%s/%s/%s.dat",
				matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
	}

	private String getDctmPathS3(String id) {
		return NASPrefix + "/" + id;
	}

	@Override
	public ResultSet getID() throws SQLException {

		stmt = conn.createStatement();
		String sqlStore = "";
		if(params.getIsContentWhereClause()) {
			// The data ticket is returned twice, as oldId and as dTicket.
			sqlStore = "select cs.r_object_id as objID, cs.data_ticket as oldId, cs.format as format, "
					+ "cr.parent_id as sObjID, f.name as format_name, cs.rendition as ren, "
					+ "cs.full_content_size as cntsize, cs.data_ticket as dTicket from " 
					+ params.getDbSchema() + "dmr_content_s cs," + params.getDbSchema() + "dmr_content_r cr, " 
					+ params.getDbSchema() + "dm_format_s f where "
					+ "cr.r_object_id=cs.r_object_id and "
					+ "f.r_object_id = cs.format and "
					+ "cs.storage_id='" + storageID + "'"
					+ params.getWhereClause();
		} else {
			sqlStore = "select cs.r_object_id as objID, cs.data_ticket as oldId, cs.format as format, "
					+ "s.r_object_id as sObjID, f.name as format_name, cs.rendition as ren, "
					+ "cs.full_content_size as cntsize, cs.data_ticket as dTicket from " 
					+ params.getDbSchema() + "dmr_content_s cs," + params.getDbSchema() + "dmr_content_r cr, " 
					+ params.getDbSchema() + "dm_sysobject_s s, " + params.getDbSchema() + "dm_format_s f where "
					+ "s.r_object_id = cr.parent_id and cr.r_object_id=cs.r_object_id "
					+ "and f.r_object_id = cs.format "
					+ "and cs.storage_id='" + storageID
					+ "'" + params.getWhereClause();
		}		
		lgr.info("Content select query: " + sqlStore);
		stmt.setFetchSize(params.getFetchSize());
		return stmt.executeQuery(sqlStore);
	}

	private String getExtensionForFormatID(String formatID) {
		// A format with no dos_extension row caches null, and since get then returns null, it is
		// queried again on the next call.
		String value = formatToDosExt.get(formatID);
		if (value == null) {
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT dos_extension FROM " + params.getDbSchema() 
					+ "dm_format_s WHERE r_object_id = '" + formatID + "'");
				if (rs.next())
					value = rs.getString("dos_extension");
				formatToDosExt.put(formatID, value);
				rs.close();
				stmt.close();
			} catch (SQLException sqle) {
				lgr.error(EXTENSION_NOT_FOUND, sqle);
				sqle.printStackTrace();
			}
		}
		return value;
	}

	public String getPath(String dataTicket, String formatID) {
		// Unlike getDctmPath, the S3 branch here takes the id as given under the prefix.
		if (params.isS3Path() && isTargetStore)
			return NASPrefix + "/" + dataTicket;
		else
			return getPathNas(dataTicket, formatID);
	}
	
	private String getPathNas(String dataTicket, String formatID) {
		String extension = getExtensionForFormatID(formatID);
		String fileName = null;
		
		String rawHex = "00000000" + Long.toHexString(Long.parseLong(dataTicket));
		String ticketHexSrc = rawHex.substring(rawHex.length()-8);
				
		String relPath = null;
		// The extension is added only when the format has one and the store's use_extensions flag
		// is set.
		if (extension != null && !extension.trim().isEmpty() && useExtensions) {
			relPath = NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/"	+ ticketHexSrc.substring(6) + "." + extension;
			// Only a source store checks the disk, because target files do not exist yet.
			if(!isTargetStore) {
				File sourceFile = new File(relPath);
				if(!sourceFile.exists()) {
					// Search the leaf folder for any file whose name contains the two-digit hex
					// name, e.g. one saved with a different extension.
					fileName = checkForFileWithOtherExtension(ticketHexSrc.substring(6), NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6));
					if(null != fileName && fileName.length() > 0) {
						lgr.warn("File not found at this path: " + relPath + " , found the file : " + fileName + " with different file extension");
						relPath = NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/" + fileName;
					}
					else {
						lgr.warn("File not found at this path: " + relPath + " , dropping the extension");
						relPath = NASPrefix + "/" + ticketHexSrc.substring(0,2) + "/" + ticketHexSrc.substring(2,4) + "/" + ticketHexSrc.substring(4,6) + "/" + ticketHexSrc.substring(6);
					}
				}
			}				
		} else {			
			relPath = NASPrefix + "/" + 
					ticketHexSrc.substring(0,2) + "/" +
					ticketHexSrc.substring(2,4) + "/" +
					ticketHexSrc.substring(4,6) + "/"
					+ ticketHexSrc.substring(6);
		}
		return relPath;
	}

	@Override
	public Object getSession() {
		// A file share needs no session object.
		return null;
	}

	@Override
	public void deInit() {

		try {
			// Closing the statement also closes the ResultSet that getID returned, so call this
			// only after the rows have been read.
			if (null != stmt)
				stmt.close();
			if (null != connection)
				connection.close();
		} catch (SQLException e) {
			lgr.error(e.getMessage());
			e.printStackTrace();
		}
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
	
	// Returns the first file in the folder whose name contains the given name, or null
	private String checkForFileWithOtherExtension(String strFileName, String strFolderPath) {
	    String fileName=null;
	    try{
	    	// listFiles returns null for a missing folder and an empty array when nothing matches;
	    	// either case throws here, and the catch turns it into null.
	    	fileName=new File(strFolderPath)
	    	  .listFiles((dir,fname) -> fname.contains(strFileName))[0].getName();	       
	    }catch(Exception e){}
	    return fileName;
	}	

}
