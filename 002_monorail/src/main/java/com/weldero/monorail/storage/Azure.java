/*
 * Connects a content store to an Azure Blob container through an asynchronous client and supplies
 * the repository update SQL for it. init sets the role from the store name, reads the
 * role-prefixed settings, looks up the store id in dm_rest_store_sp and opens the container client
 * in the listed modes. initAzure reads only the target settings and opens the client right away.
 * getSession builds the container client once and caches it in blobContainerClient. Listing
 * content through getID ends the process instead.
 */
package com.weldero.monorail.storage;

import com.azure.storage.blob.BlobContainerAsyncClient;
import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.common.InputParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Azure implements IStorage{

	private static final Logger lgr = Logger.getLogger(Azure.class);
	
	public static final String STORAGE = "AZURE";
	
	public static final String URL = "url";
	
	public static final String ACCOUNTNAME = "accountName";
	
	public static final String ACCOUNTKEY = "accountKey";
	
	public static final String TEMPFOLDERPATH = "tempFolderPath";
	
	public static final String CONTAINER = "container";

	/**
	 * Static and shared by all Azure instances; the latest init or initAzure call sets it. It
	 * forms the key prefix, e.g. trg.azure.url.
	 */
	public static String TYPE;
	
	private String storageID;
	
	private InputParameters params;
	
	private String accountName;
	
	private String accountKey;
	
	private String tempPath;
	
	private String container;
	
	private String url;
	
	private BlobContainerAsyncClient blobContainerClient;
	
	public  String prepStmtSysObject;
	public  String prepStmtContent;
	
	@Override
	public Object getSession() throws FPLibraryException {
		
		// Builds a service client from url and the account name and key, then keeps only its
		// container client; later calls return the cached one.
		if(blobContainerClient==null)
		{
			StorageSharedKeyCredential credential =
		    new StorageSharedKeyCredential(accountName, accountKey);

			BlobServiceAsyncClient storageClient = new BlobServiceClientBuilder().endpoint(url).credential(credential)
        .buildAsyncClient();
			  blobContainerClient = storageClient.getBlobContainerAsyncClient(container);
			  return blobContainerClient;
		}
		return blobContainerClient;
	
	}

	@Override
	public void init(String store, InputParameters params, Connection conn) throws SQLException, Exception {
		
		// Names are compared by reference. If neither role matches and TYPE was never set, the
		// keys below become null.azure.url and so on.
		if(params.getSourceStore()==store) {
			TYPE = "src";
		}
		else if(params.getTargetStore()==store){
			TYPE = "trg";
		}
		else {
			lgr.error("Store Name mismatch");
		}
		this.params = params ;
		// Placeholders are 1 for the storage type and 2 for the object id; the content update
		// takes storage id, i_contents and the content object id.
		prepStmtSysObject = "update " + params.getDbSchema() + "dm_sysobject_s set a_storage_type=?, i_vstamp=i_vstamp+1 where r_object_id=?";
		prepStmtContent = "update "+ params.getDbSchema() +"dmr_content_s set storage_id=?, i_contents=?, i_vstamp=i_vstamp+1, data_ticket=1 where r_object_id=? ";
		
		Properties storageParamFile = params.getStorageParamFile();
		  url = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+URL);
		  accountName = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+ACCOUNTNAME);
		  accountKey = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+ACCOUNTKEY);
		  tempPath = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+TEMPFOLDERPATH);
		  container = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+CONTAINER);
		 
		    // An unknown store name leaves storageID null.
		    String sqlStore  ="select r_object_id from "+params.getDbSchema()+"dm_rest_store_sp where name = ?";
		    PreparedStatement stmt = conn.prepareStatement(sqlStore);
		    stmt.setString(1, store);
			ResultSet rsStore = stmt.executeQuery();
			if (rsStore.next()) {
				storageID = rsStore.getString(1);
			}
			rsStore.close();
			stmt.close();
			  try {
				  
				// A session opens only in modes full, copy, compare and restart. Failure ends the
				// process with status 1.
				if(params.getMode().equalsIgnoreCase("full") ||params.getMode().equalsIgnoreCase("copy") || params.getMode().equalsIgnoreCase("compare") || params.getMode().equalsIgnoreCase("restart")) {
				  getSession();
				}
			  }
			  catch(Exception e) {
				  lgr.error("Failed to Initialize Azure Session");
				  e.printStackTrace();
		          System.exit(1);
			  }
	}

	/**
	 * Forces TYPE to trg for every instance and reads the trg.azure.* keys; storageID and the
	 * update statements stay unset. Any failure exits with status 1.
	 */
	public void initAzure( InputParameters params) {
		TYPE = "trg";
		Properties storageParamFile = params.getStorageParamFile();
		  url = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+URL);
		  accountName = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+ACCOUNTNAME);
		  accountKey = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+ACCOUNTKEY);
		  tempPath = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+TEMPFOLDERPATH);
		  container = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+CONTAINER);
		  try {
			getSession();
		}catch(Exception e) {
			  lgr.error("Failed to Initialize Azure Session");
			  e.printStackTrace();
	          System.exit(1);
		  }
	}
	/**
	 * Releases nothing; the container client is left open.
	 */
	@Override
	public void deInit() throws FPLibraryException {
	}

	/**
	 * Exits with status 0 after logging, so no caller ever receives the null.
	 */
	@Override
	public ResultSet getID(){
		lgr.error("Azure extraction functionality yet not implemented");
		System.exit(0);
		return null;
	}

	@Override
	public String generateID(String objId) {
		
		// splits the object id (after its 2-char type prefix) into a directory path
		Pattern pattern = Pattern.compile("..(......)(..)(..)(..)(..)");
		Matcher matcher = pattern.matcher(objId);
			// Needs a 16-character id; for example, 0900000180001234 gives 000001/80/00/12/34.dat.
			matcher.matches();
			      return String.format("%s/%s/%s/%s/%s.dat", matcher.group(1), matcher.group(2), matcher.group(3),
						matcher.group(4), matcher.group(5));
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
		return id;
	}

	public String getTempPath() {
		return tempPath;
	}

}
