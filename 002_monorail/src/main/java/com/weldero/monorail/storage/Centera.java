/*
 * Reads content from a Centera pool, which is supported only as the source store; a target role or
 * a call to generateID ends the process. init loads the source settings and store id, then, in the
 * listed modes, loads the native libraries and opens the pool. initCentera does the same from the
 * fixed src.centera.url key. getSession opens one FPPool per instance after setting global pool
 * options, getID lists the store's content rows, and deInit closes the pool.
 */
package com.weldero.monorail.storage;

import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.weldero.monorail.common.InputParameters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Centera implements IStorage {
	private static final Logger lgr = Logger.getLogger(Centera.class);
	
	public static final String STORAGE = "Centera";
	
	public static final String centUrlKey = "src.centera.url";
				
	public static final String URL = "url";
	
	/**
	 * Static; only src survives init, because any other role exits the process.
	 */
	public static String TYPE;
	
	/**
	 * Public and filled lazily by getSession; deInit closes it when set.
	 */
	public FPPool session = null;
	
	public InputParameters params;
	
	public  String prepStmtSysObject;
	public  String prepStmtContent;
	
	public  String storageID;

	private Connection conn ;
	
	private String centeraURL;
	public  String storageName;
	@Override
	public void init(String store, InputParameters params, Connection conn) throws SQLException {
		lgr.info("Centera Initialization Started");
		this.conn = conn;
		this.params = params;
		// Reference comparison with the source store name, so any other String, even an equal one,
		// is treated as a target and exits with status 1.
		if(params.getSourceStore()==store) {
			TYPE = "src";
		}
		else{
			TYPE = "trg";
			lgr.fatal("Centera is not supported as target storage");
			System.exit(1);
		}
		// Unlike the content update, this one matches sysobjects by i_contents_id; the
		// placeholders are the storage type, then the content id.
		prepStmtSysObject = "update " + params.getDbSchema() + "dm_sysobject_s set a_storage_type=?, i_vstamp=i_vstamp+1 where i_contents_id=?";
		prepStmtContent = "update "+ params.getDbSchema() +"dmr_content_s set storage_id=?, i_contents=?, i_vstamp=i_vstamp+1, data_ticket=1 where r_object_id=? ";
		
	  Properties storageParamFile = params.getStorageParamFile();
	  
	  centeraURL = storageParamFile.getProperty(TYPE+"."+STORAGE.toLowerCase()+"."+URL);
	  // Centera stores are looked up in dm_ca_store_sp; if no row matches, storageID stays null
	  // for getID.
	  String sqlStore  ="select r_object_id from "+params.getDbSchema()+"dm_ca_store_sp where name = ?";
	  PreparedStatement stmt =conn.prepareStatement(sqlStore) ;
	  stmt.setString(1, store);
	  this.storageName= store;
	  ResultSet rsStore = stmt.executeQuery();
		if (rsStore.next()) {
			storageID = rsStore.getString(1);
		}
		rsStore.close();
		stmt.close();
		  try {			
			  // Only full, copy and restart modes open a pool. In compare mode getSession is not
			  // called here.
			  if(params.getMode().equalsIgnoreCase("full") ||params.getMode().equalsIgnoreCase("copy") || params.getMode().equalsIgnoreCase("restart")) {
				  // loadLibraries runs before getSession so the native code is loaded before
				  // FPPool is used.
				  loadLibraries();
				  getSession();
			  }
		  }
		  catch(Exception e) {
			  lgr.error("Failed to Initialize Centera Session");
			  e.printStackTrace();
	          System.exit(1);
		  }
		  
		  lgr.info("Centera Initialization Completed");
		  
	}	
	/**
	 * Sets neither TYPE, storageID, conn nor the update statements, so only the pool is usable
	 * afterwards; any exception exits with status 1.
	 */
	public void initCentera(Properties storageParamFile,
			InputParameters params) {
		
		 this.params = params;
		  
		  centeraURL = storageParamFile.getProperty(centUrlKey);
		  lgr.info("Centera URL: "+centeraURL);
	    	  try {
	  	  		loadLibraries();
				getSession();
				
			} catch (Exception e) {
				e.printStackTrace();
			  lgr.error("Failed to Initialize Centera Session: "+e.getMessage());
	          System.exit(1);	
			}
	    	 
	}

	@Override
	public ResultSet getID() throws SQLException {
		String sqlStore ="";
		// With the content where clause, the sysobject join and the store-name parameter are
		// dropped. The caller's clause is appended verbatim, and the caller closes the returned
		// ResultSet; its statement stays open behind it.
		if(params.getIsContentWhereClause()) {
		 sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, cr.parent_id as sObjID, f.name as format_name, cs.rendition as ren, cs.full_content_size as cntsize from "+params.getDbSchema()+"dmr_content_s cs,"
			 		+params.getDbSchema()+"dmr_content_r cr, "+params.getDbSchema()+"dm_format_s f where cr.r_object_id=cs.r_object_id and f.r_object_id = cs.format and cs.storage_id=? "+params.getWhereClause();
		}else {
			sqlStore = "select cs.r_object_id as objID, cs.i_contents as oldId, cs.format as format, s.r_object_id as sObjID, f.name as format_name, cs.rendition as ren, cs.full_content_size as cntsize from "+params.getDbSchema()+"dmr_content_s cs,"
		 		+params.getDbSchema()+"dmr_content_r cr, "+params.getDbSchema()+"dm_sysobject_s s, "+params.getDbSchema()+"dm_format_s f where s.r_object_id = cr.parent_id and cr.r_object_id=cs.r_object_id and f.r_object_id = cs.format and cs.storage_id=? and s.a_storage_type =?"+params.getWhereClause();
		}
			
		lgr.info("Content select query: " + sqlStore);
		PreparedStatement stmt = conn.prepareStatement(sqlStore);
		stmt.setString(1, storageID);
		if(!params.getIsContentWhereClause()) {
			stmt.setString(2, storageName);
		}
		stmt.setFetchSize(params.getFetchSize());

		return stmt.executeQuery();
	}

	@Override
	public String generateID(String objID) {
		// Exits with status 0, so a Centera target never produces ids.
		lgr.error("Centera not supported as target filestore");
		System.exit(0);
		return null;
	}

	@Override
	public String getDctmPath(String id, String format) {
		return id;
	}

	@Override
	public FPPool getSession() throws FPLibraryException{
		// The pool is checked twice around a class-wide lock, so only one thread constructs it,
		// and the global options are set just before construction so the new pool opens with them.
		if(session == null) {
			synchronized (Centera.class) {
				if(session == null) {
					FPPool.setGlobalOption("openstrategy", 0);
					FPPool.setGlobalOption("maxconnections", 999);
				    session = new FPPool(centeraURL);
				}
			}
		}
		return session;
	}

	/**
	 * System.loadLibrary maps each name to the platform file, e.g. FPCore to libFPCore.so on
	 * Linux. The other branch also loads fpos64 and uses lower-case names for the PAI and parser
	 * modules. In both branches FPLibrary loads last.
	 */
	public void loadLibraries(){					
		if(params.isLinuxOS()) {
			System.loadLibrary("PAI_module");
			System.loadLibrary("FPUtils");         
			System.loadLibrary("FPStreams");
	        System.loadLibrary("FPParser");        
			System.loadLibrary("FPXML");           
	        System.loadLibrary("FPCore");          
			System.loadLibrary("FPLibrary");	
		 }
		else {
		 System.loadLibrary("pai_module");
		 System.loadLibrary("fpos64");
		 System.loadLibrary("FPUtils");         
		 System.loadLibrary("FPStreams");
		 System.loadLibrary("fpparser");        
		 System.loadLibrary("FPXML");           
		 System.loadLibrary("FPCore");          
		 System.loadLibrary("FPLibrary");
		}	
	}
	@Override
	public void deInit() throws FPLibraryException {
		// In compare mode no pool is opened, so Close is skipped.
		if(null != session)
		session.Close();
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

}
