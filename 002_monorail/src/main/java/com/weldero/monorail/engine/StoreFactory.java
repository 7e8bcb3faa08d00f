package com.weldero.monorail.engine;

import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.Azure;
import com.weldero.monorail.storage.GoogleCloud;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Class is used to create a storage passed as string.
 * This class has method to create a storage.
 */
public class StoreFactory {
	
	/** encapsulates the connection to the SQL source database.
	 * Use to perform operations on SQL tables.
	 */
	private Connection conn = null;

	/** Contains the input parameter values. 
	 * Used for the storage initialization. */
	private InputParameters params;

	/**
	 * Defined for Centera Storage type
	 */
	public static final int STORE_CENTERA = 11;
	/**
	 * Defined for NAS Storage type
	 */
	public static final int STORE_NAS = 1;
	/**
	 * Defined for Object Storage type
	 */
	public static final int STORE_OBJECT = 0;
	/**
	 * Defined for INVALID Storage type
	 */
	public static final int STORE_INVALID = -1;
	
	/** Specifies the Centera storeType constant. */
	public static final String STORE_CENTERA_STR = "CENTERA";
	
	/** Specifies the windows NAS storeType constant. */
	public static final String STORE_NAS_STR = "NAS";
	
	/** Specifies the Amazon S3 storeType constant. */
	public static final String STORE_AMAZONS3_STR = "AMAZONS3";

	/** Specifies the Azure storeType constant. */
	public static final String STORE_AZURE_STR = "AZURE";

	/** Specifies the GCS storeType constant.*/
	public static final String STORE_GCS_STR = "GCS";

	/** Specifies the invalid storeType constant. */
	public static final String STORE_INVALID_STR = "INVALID STORE NAME";

	/** Specifies the Centera field name. */
	private static final String STORE_CENTERA_ID_FIELD_STR = "ClipID";
	
	/** Specifies the windows NAS field name. */
	private static final String STORE_NAS_ID_FIELD_STR = "Data_ticket";
	
	/** Specifies the Amazon S3 field name. */
	private static final String STORE_AMAZONS3_ID_FIELD_STR = "S3ID";
	
	/** Specifies the Azure field name. */
	private static final String STORE_AZURE_ID_FIELD_STR = "AZUREID";

	/** Specifies the GCS field name. */
	private static final String STORE_GCS_ID_FIELD_STR = "GCSID";
	
	private static final Logger lgr = Logger.getLogger(StoreFactory.class);

	/**
	 * storeNames and classNames are parallel arrays: the name at index i maps to the class at
	 * index i. A new store must be added at the same position in both.
	 */
	static final String[] storeNames = { STORE_CENTERA_STR, STORE_NAS_STR,
		STORE_AMAZONS3_STR, STORE_AZURE_STR, STORE_GCS_STR};

	/** Contains the name of the classes . */
	static final String[] classNames = {
		"com.weldero.monorail.storage.Centera",
		"com.weldero.monorail.storage.NAS",
		"com.weldero.monorail.storage.AmazonS3",
		"com.weldero.monorail.storage.Azure",
		"com.weldero.monorail.storage.GoogleCloud" };

	/**
	 * Initialize the StoreFactory with the connection to the SQL Source
	 * database along with the set of input parameters.
	 * @param conn
	 *            : {@code Connection} to the source Database
	 * @param params
	 *            : {@code InputParameters} contains the input parameters values
	 */
	public StoreFactory(Connection conn, InputParameters params) {

		this.conn = conn;
		this.params = params;
	}

	/**
	 * Create a storage object for the passed storage name. Storage can be any
	 * one of supported storage by monorail. If the store is not found, null is returned.
	 * @param store
	 *            Storage name whose object is to be returned.
	 * @param isTarget
	 * 		   target store flag
	 * @return {@code IStorage} {IStorage.html} object for supported storage type.
	 * @throws Exception Execution exception.
	 */
	public IStorage getStorage(String store, boolean isTarget) throws Exception {
	
		String storageTypeStr = "";
		// When a target store type is configured, the database lookup is skipped. The configured
		// string is used as is, so it must exactly match an entry in storeNames (case-sensitive)
		// or no storage is created and null is returned.
		if (isTarget && params.getTargetStoreType() != null) {
			storageTypeStr = params.getTargetStoreType();
		} else {
			int storageType = getStorageType(store);
			storageTypeStr = getStoreAsString(storageType, store);
			
			lgr.info("Store Type Value: " + storageType);
			lgr.info("Store :: " + storageTypeStr);
	
			// The early null return for an unknown store applies only to the database path.
			if (storageTypeStr.equals(STORE_INVALID_STR)) {
				lgr.error("Store :: " + store + " not Found. Please verify store name");
				return null;
			}
		}
		
		String className = getClassNameForStorage(storageTypeStr);
		IStorage storage = null;
		
		lgr.info("Class Name: " + className);
		
		if (null != className) {
			// Each class in classNames needs an accessible no-arg constructor for this reflective
			// creation.
			storage = (IStorage) Class.forName(className).newInstance();
			// Target stores chosen by type use type-specific initializers instead of init(store,
			// params, conn). A type with no branch here, such as CENTERA, gets no init call at
			// all.
			if (isTarget && params.getTargetStoreType() != null) {
				// Target store type given in the input parameters
				if (storageTypeStr.equals(STORE_AMAZONS3_STR)) {
					AmazonS3 awsStorage = (AmazonS3)storage;
					awsStorage.initAWSS3(params.getStorageParamFile(), params);
				} else if (storageTypeStr.equals(STORE_NAS_STR)) {
					NAS nasStore = (NAS)storage;
					nasStore.initNAS(params, conn);
				} else if (storageTypeStr.equals(STORE_GCS_STR)) {
					GoogleCloud gcs = (GoogleCloud)storage;
					gcs.init(params);
				} else if (storageTypeStr.equals(STORE_AZURE_STR)) {
					Azure azrSt = (Azure)storage;
					azrSt.initAzure(params);
				}
			} else {
				lgr.info("Initializing Storage");
				storage.init(store, params, conn);
			}
		}
	
		return storage;
	}
	
	/**
	 * Method to get the storage type from dm_store_sp for the storage name.
	 * This method will return the store_type value from database dm_store_sp table.
	 * If the store is not found, -1 STORE_INVALID is returned.
	 *  @param store Store for which the storage type need to be retrieved.
	 *  @return {@code int} Storage type value. 
	 */
	private int getStorageType(String store) throws SQLException {
		String sqlStore;
		
		// The schema value is prepended with nothing in between, so it must carry its own trailing
		// separator.
		sqlStore = "select store_type from " + params.getDbSchema()
				+ "dm_store_sp where name = ?";
		PreparedStatement stmt = conn.prepareStatement(sqlStore);
		stmt.setString(1, store);
		ResultSet rsStore = stmt.executeQuery();
		// Only the first matching row is read; further rows with the same name are ignored.
		if (rsStore.next()) {
			int storeType = rsStore.getInt(1);
			rsStore.close();
			stmt.close();
			return storeType;
		}

		rsStore.close();
		stmt.close();
		
		return STORE_INVALID;
	}

	/**
	 * Method contains if-else loop to catch the storage type values.
	 * Return the storage type between Object ,NAS and Centera.
	 *  @param storeType Store type retrieved from database.
	 * 	@return {@code String} storeType 
	 */
	public String getStoreAsString(int storeType, String storeName) {
		// Mapping: 11 gives CENTERA and 1 gives NAS. 0 is resolved further by the object store
		// tables. Any other value, including STORE_INVALID (-1), gives STORE_INVALID_STR.
		if (storeType == STORE_CENTERA) {
			return STORE_CENTERA_STR;
		} else if (storeType == STORE_NAS) {
			return STORE_NAS_STR;
		} else if (storeType == STORE_OBJECT) {
			return getObjectStoreType(storeName);
		} else {
			return STORE_INVALID_STR;
		}
	}

	/**
	 * Returns the store type of the object storage (S3, Azure or GCS) if exists else returns the invalid string.
	 * @param store Storage whose type needs to be retrieved.
	 * @return {@code String} storeType String.
	 */
	public String getObjectStoreType(String store) {
		// The tables are checked in a fixed order: S3, then rest store type '0' (Azure), then type
		// '1' (GCS). The first match wins, so a name found in several tables resolves to the
		// earliest.
		PreparedStatement stmt = null;
		try {
			String sqlStore = "select r_object_id from " + params.getDbSchema()
					+ "dm_s3_store_sp where name = ?";
			
			stmt = conn.prepareStatement(sqlStore);
			stmt.setString(1, store);
			ResultSet rsStoreAWS = stmt.executeQuery();

			if (rsStoreAWS.next()) {
				rsStoreAWS.close();
				return STORE_AMAZONS3_STR;
			}
			rsStoreAWS.close();
			
			// if not found check if it's azure
			sqlStore = "select r_object_id from " + params.getDbSchema()
					+ "dm_rest_store_sp where name = ? and rest_store_type='0'";
			
			stmt.close();
			stmt = conn.prepareStatement(sqlStore);
			stmt.setString(1, store);
			ResultSet rsStoreAzure = stmt.executeQuery();

			if (rsStoreAzure.next()) {
				rsStoreAzure.close();
				return STORE_AZURE_STR;
			}
			rsStoreAzure.close();
			
			// if not found check if it's GCS
			sqlStore = "select r_object_id from " + params.getDbSchema()
					+ "dm_rest_store_sp where name = ? and rest_store_type='1'";
			
			stmt.close();
			stmt = conn.prepareStatement(sqlStore);
			stmt.setString(1, store);
			ResultSet rsStoreGCS = stmt.executeQuery();

			if (rsStoreGCS.next()) {
				rsStoreGCS.close();
				return STORE_GCS_STR;
			}
			rsStoreGCS.close();
		} catch (SQLException e) {
			lgr.error("Error during identification of object store", e);
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					lgr.error("Error closing statement", ex);
				}
			}
		}
		return STORE_INVALID_STR;
	}
	
	/**
	 * Returns the ID field name for the storage's type. Matching ignores case, unlike
	 * getClassNameForStorage. An unknown type returns STORE_INVALID_STR, not null.
	 */
	public String getIDType(IStorage store) {
		String storageName = store.getStorageType();
		
		if (storageName.equalsIgnoreCase(STORE_CENTERA_STR))
			return STORE_CENTERA_ID_FIELD_STR;
		else if(storageName.equalsIgnoreCase(STORE_NAS_STR))
			return STORE_NAS_ID_FIELD_STR;
		else if(storageName.equalsIgnoreCase(STORE_AMAZONS3_STR))
			return STORE_AMAZONS3_ID_FIELD_STR;
		else if(storageName.equalsIgnoreCase(STORE_AZURE_STR))
			return STORE_AZURE_ID_FIELD_STR;
		else if(storageName.equalsIgnoreCase(STORE_GCS_STR))
			return STORE_GCS_ID_FIELD_STR;
		else
			return STORE_INVALID_STR;
	}

	/**
	 * Returns the class names for the storage names if exists, else returns null.
	 * @param storeName Store Name for which the class name need to be retrieved.
	 * @return {@code String} Class name.
	 */
	public String getClassNameForStorage(String storeName) throws Exception {
		// Matching is exact and case-sensitive; a null or unknown name returns null. A runtime
		// error during the lookup, such as the two arrays differing in length, is rethrown as a
		// checked Exception.
		try {
			// find it in the configuration to translate the name to a class name
			for (int i = 0; i < storeNames.length; i++) {

				if (storeNames[i].equals(storeName)) {

					return classNames[i];
				}
			}

			lgr.debug("Store '" + storeName + "' does not exist");
			return null;
		} catch (Exception exc) {
			lgr.error(exc.getMessage(), exc);
			throw new Exception("Store '" + storeName + "' does not exist");
		}
	}
}
