/*
 * Connects a content store to an S3-compatible endpoint and supplies the SQL used to list a
 * store's content rows and re-point them to another store. One of three init methods loads the
 * settings. init reads keys prefixed by the store's role and looks up the store id; initAWSS3 and
 * initAWSS3WithType read keys with a fixed or given prefix and open a session at once. Every path
 * calls testURL before getSession, because testURL fills endpoint and bucketName, which the client
 * builder and getBucket read. getSession builds one client and one TransferManager per instance,
 * and deInit shuts that manager down.
 */
package com.weldero.monorail.storage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.weldero.monorail.common.InputParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AmazonS3 implements IStorage{
	
	private static final Logger lgr = Logger.getLogger(AmazonS3.class);
	public static final String STORAGE = "AmazonS3";
	public static final String awsKey = "trg.amazons3";
	public static final String awsKeyWithoutType = ".amazons3";
	public static final String URL = "url";
	public static final String CREDENTIALID = "credentialID";
	public static final String CREDENTIALKEY = "credentialKey";
	public static final String TEMPFOLDERPATH = "tempFolderPath";
	public static final String AWSREGION = "awsregion";
	/**
	 * Static, so every AmazonS3 instance shares it and the latest init call sets it. It is the key
	 * prefix, e.g. trg gives trg.amazons3.url. If the store matches neither role, it keeps its
	 * previous value.
	 */
	public static String TYPE;
	private String storageID;
	private String endpoint;
	private String region ;
	private InputParameters params;
	private static final Pattern pattern = 
			Pattern.compile("^(https?://([^/:]+)(?::([0-9]+))?)(?:/(.*))$");
	
	private static final int ENDPOINT_GROUP = 1;

	private static final int BUCKET_GROUP = 4;
	
	/**
	 * Null until getSession builds it; deInit checks it before shutting it down.
	 */
	private TransferManager manager = null;
	
	private String accessKeyID;
	
	private String secretKeyID;
	
	private String bucketName;

	private String tempPath;
	
	private String url;	
	
	private AmazonS3Client client;
	
	public  String prepStmtSysObject;
	public  String prepStmtContent;
	public String storageName;
	/**
	 * Kept from init for getID; the initAWSS3 paths leave it null.
	 */
	private Connection conn ;
	/**
	 * Sets the role, builds the update statements, reads the settings and looks up the store id by
	 * name. A session opens only in modes full, copy, compare and restart. Any failure opening it
	 * ends the process with status 1.
	 */
	@Override
	public void init(String store, InputParameters params, Connection conn) throws SQLException {
		
		// Names are compared by reference, so store must be the very String object params returns,
		// not an equal copy.
		if(params.getSourceStore()==store) {
			TYPE = "src";
		}
		else if(params.getTargetStore()==store){
			TYPE = "trg";
		} else {
			lgr.error("Store Name mismatch");
		}
		this.params = params ;
		// Placeholders are 1 for the storage type and 2 for the object id.
		prepStmtSysObject = "update " + params.getDbSchema() + "dm_sysobject_s set a_storage_type=?, i_vstamp=i_vstamp+1 where r_object_id=?";
		// Placeholders are 1 for the storage id, 2 for i_contents and 3 for the content object id;
		// every updated row also gets data_ticket 1.
		prepStmtContent = "update "+ params.getDbSchema() +"dmr_content_s set storage_id=?, i_contents=?, i_vstamp=i_vstamp+1, data_ticket=1 where r_object_id=? ";
		
		Properties storageParamFile = params.getStorageParamFile();//this file has all the parameters of amazon s3
		  url = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+URL);//here this is the endpoint with bucket-name
		  accessKeyID = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+CREDENTIALID);
		  secretKeyID =  storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+CREDENTIALKEY);
		  tempPath = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+TEMPFOLDERPATH);
		  region = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+AWSREGION);
		  this.storageName= store;
		  this.conn= conn;
		    // If no dm_s3_store_sp row has this name, storageID stays null and getID later binds
		    // null for it.
		    String sqlStore  ="select r_object_id from "+params.getDbSchema()+"dm_s3_store_sp where name = ?";
		    PreparedStatement stmt = conn.prepareStatement(sqlStore);
		    try {
		    stmt.setString(1, store);
			ResultSet rsStore = stmt.executeQuery();
			if (rsStore.next()) {
				storageID = rsStore.getString(1);
			}
			rsStore.close();
		    } finally {
			stmt.close();
		    }
			  try {
				  if(params.getMode().equalsIgnoreCase("full") ||params.getMode().equalsIgnoreCase("copy") || params.getMode().equalsIgnoreCase("compare") || params.getMode().equalsIgnoreCase("restart")) {
					  // testURL must run first, because it sets endpoint, which getSession passes
					  // to the client builder.
					  testURL(url);
					  getSession();
				  }
			  }
			  catch(Exception e) {
				  lgr.error("Failed to Initialize Amazon S3 Session");
				  e.printStackTrace();
		          System.exit(1);
			  }
	}
	/**
	 * Reads the trg.amazons3.* keys from the given properties and sets neither TYPE, storageID,
	 * conn nor the update statements, so only the session, bucket and temp path are usable
	 * afterwards. Any failure exits with status 1.
	 */
	public void initAWSS3(Properties storageParamFile,InputParameters parameters) {
		lgr.info("Initializing AWS without filestore configuration");
		this.params = parameters ;
		  url = storageParamFile.getProperty("trg"+"."+STORAGE.toLowerCase()+"."+URL);
		  accessKeyID = storageParamFile.getProperty("trg"+"."+STORAGE.toLowerCase()+"."+CREDENTIALID);
		  secretKeyID =  storageParamFile.getProperty("trg"+"."+STORAGE.toLowerCase()+"."+CREDENTIALKEY);
		  tempPath = storageParamFile.getProperty("trg"+"."+STORAGE.toLowerCase()+"."+TEMPFOLDERPATH);
		  region = storageParamFile.getProperty("trg"+"."+STORAGE.toLowerCase()+"."+AWSREGION);
		  try {
		  testURL(url);
		  getSession();
		  }
		  catch(Exception e) {
			  lgr.error("Failed to Initialize Amazon S3 Session: "+e.getMessage());
	          System.exit(1);
		  }
	}
	/**
	 * Same as initAWSS3, but the prefix is the given type: type src reads src.amazons3.url,
	 * src.amazons3.awsregion and so on.
	 */
	public void initAWSS3WithType(Properties storageParamFile,InputParameters parameters,String type) {
		lgr.info("Initializing AWS without filestore configuration, with type");
		this.params = parameters ;
		  url = storageParamFile.getProperty(type+awsKeyWithoutType+"."+URL);
		  accessKeyID = storageParamFile.getProperty(type+awsKeyWithoutType+"."+CREDENTIALID);
		  secretKeyID =  storageParamFile.getProperty(type+awsKeyWithoutType+"."+CREDENTIALKEY);
		  tempPath = storageParamFile.getProperty(type+awsKeyWithoutType+"."+TEMPFOLDERPATH);
		  region = storageParamFile.getProperty(type+awsKeyWithoutType+"."+AWSREGION);
		  try {
		  testURL(url);
		  getSession();
		  }
		  catch(Exception e) {
			  lgr.error("Failed to Initialize Amazon S3 Session: "+e.getMessage());
	          System.exit(1);
		  }
	}
	@Override
	public ResultSet getID() throws SQLException {
		String sqlStore ="";;
		if(params.getIsContentWhereClause()){
			 sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, cr.parent_id as sObjID, f.name as format_name, cs.rendition as ren, cs.full_content_size as cntsize from "+params.getDbSchema()+"dmr_content_s cs,"
			 		+params.getDbSchema()+"dmr_content_r cr, "+params.getDbSchema()+"dm_format_s f where cr.r_object_id=cs.r_object_id and f.r_object_id = cs.format and cs.storage_id=? "+params.getWhereClause();
		}
		else{
			 sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, s.r_object_id as sObjID, f.name as format_name, cs.rendition as ren, cs.full_content_size as cntsize from "+params.getDbSchema()+"dmr_content_s cs,"
		 		+params.getDbSchema()+"dmr_content_r cr, "+params.getDbSchema()+"dm_sysobject_s s, "+params.getDbSchema()+"dm_format_s f where s.r_object_id = cr.parent_id and cr.r_object_id=cs.r_object_id and f.r_object_id = cs.format and cs.storage_id=? and s.a_storage_type =?"+params.getWhereClause();
		}
			
		lgr.info("Content select query: " + sqlStore);
		PreparedStatement stmt = conn.prepareStatement(sqlStore);
		stmt.setString(1, storageID);
		if(!params.getIsContentWhereClause()){
			stmt.setString(2, storageName);
		}
		stmt.setFetchSize(params.getFetchSize());

		return stmt.executeQuery();
}

	@Override
	public String generateID(String objId) {
		// splits the object id (after its 2-char type prefix) into a directory path
		Pattern pattern = Pattern.compile("..(......)(..)(..)(..)(..)");
		Matcher matcher = pattern.matcher(objId);
			// The id must be exactly 16 characters, or group() throws IllegalStateException. For
			// example, 0600000180000a1b gives 000001/80/00/0a/1b.dat.
			matcher.matches();
			      return String.format("%s/%s/%s/%s/%s.dat", matcher.group(1), matcher.group(2), matcher.group(3),
						matcher.group(4), matcher.group(5));
	}

	@Override
	public String getDctmPath(String id, String format) {
		return id;
	}

	@Override
	public Object getSession(){
		
		// The outer test skips the lock once the manager exists. The lock is on the class, so
		// instances build one at a time, and each keeps its own client and manager. Path-style
		// access puts the bucket in the request path rather than the host name. The transfer pool
		// has twice params.getThreadCount() threads, e.g. 8 for a count of 4.
		if(manager == null) {
			synchronized (AmazonS3.class) {
				if(manager == null) {
					 BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKeyID, secretKeyID);
					lgr.info("**** Creating AWS Client with path style access ****");
							    client = (AmazonS3Client)
								  AmazonS3ClientBuilder
								      .standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds))
								      .withEndpointConfiguration(
								              new AwsClientBuilder.EndpointConfiguration(endpoint, region))
								      .withPathStyleAccessEnabled(true)
								      .build();
							    lgr.info("AWS Client created");
							    lgr.info("Region Override: "+client.getSignerRegionOverride());
							    manager = TransferManagerBuilder.standard()
							    	    	    .withExecutorFactory(() -> Executors.newFixedThreadPool(params.getThreadCount() * 2))
							    				.withS3Client(client)
							    				.build();
							    lgr.info("AWS Transfer Manager Created");
					
				}
			}
		}
		return manager;
		
	}
	public AmazonS3Client getAWSCLinet() {
		return client;
	}
	
	
	private boolean testURL(String url) {
		boolean status = true;
		Matcher matcher = pattern.matcher(url);
		lgr.info("URL provided " + url);
		// On a mismatch, the group calls below throw IllegalStateException, which the init callers
		// catch before exiting with status 1.
		if (!matcher.matches()) {
			lgr.error("Invalid URL provided ");
			status = false;
		}

		endpoint = matcher.group(ENDPOINT_GROUP);
		bucketName = matcher.group(BUCKET_GROUP);

		lgr.info("Endpoint : " + endpoint);
		lgr.info("bucketName : " + bucketName);
		lgr.info("Region : "+region);
		return status;
	}
	@Override
	public void deInit() {
		// shutdownNow stops running transfers and by default also shuts down the S3 client the
		// manager was built with.
		if(null != manager)
			manager.shutdownNow();
			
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
	/**
	 * Null before testURL runs; it contains slashes when the URL path has more than one segment.
	 */
	public String getBucket() {
		return bucketName;
	}
	public String getTempPath() {
		return tempPath;
	}
}
