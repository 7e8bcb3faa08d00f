package com.weldero.monorail.api;

import com.documentum.fc.client.IDfPersistentObject;
import com.documentum.fc.common.DfException;
import com.documentum.fc.common.IDfAttr;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.extractor.DBObjectExtractor;
import com.weldero.monorail.api.extractor.DBObjectExtractorFactory;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.repositorytools.HexIDProvider;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The factory class for content MD Rail
 *
 * This is the "central" class for EMA content migration.
 *
 */
public class EMAFactory {

    /**
     * The PROPERTY NAME for the path to the defaults directory.
     * 
	 */
    private static final String DEFAULTS_DIR = "defaults_dir";

	/** PROPERTY NAME for ID SEED for seeding LoadIDProviders. */
	private static final String ID_SEED = "id_seed";

    /** The MongoDB connection. */
    Mongo _m;
    /** The default database for this Factory (multiple DBs MAY exist on one MongoDB server). */
    DB _db;
    /** The "load file" equivalent for common operations, a queue for loading, etc. */
    DBCollection _load;
    /** Settings from the properties file, if any. */
    Properties _p;
    /** Name of local directory for defaults, if known. */
    String _defaultsDir;
    /** Cache for defaults by type, the defaults are read once and stored for speed. */
    HashMap<String, Map<String, String>> _defaultsMap = new HashMap<String, Map<String, String>>();
    /** Cache for REPEATING defaults by type, the defaults are read once and stored for speed. */
    HashMap<String, Map<String, ArrayList<String>>> _defaultsMapRptg = new HashMap<String, Map<String, ArrayList<String>>>();
    /** Cache of known formats. */
    ConcurrentHashMap<String, String> _formatsMap;
    /** Cache of known storage areas. */
    ConcurrentHashMap<String, String> _storageAreasMap;
    
    /**
     * ID Provider for document objects.
     * Generates/makes document IDs: type "objectid" is "do".
     */
    HexIDProvider docIDP;
    /**
     * ID Provider for content objects.
	 * Generates/makes content object IDs: type "content id" is "co".
     */
    HexIDProvider contIDP;
    /**
	 * ID Provider for format objects.
	 * Generates/makes format IDs: type "format id" is "fo".
     */
    HexIDProvider formatIDP;
    /**
	 * ID Provider for folders.
	 * Makes/generates folder IDs: type "folder id" is "fl".
     */
    HexIDProvider folderIDP;
    /**
	 * ID Provider for store objects.
	 * Generates/makes store object IDs: type "store id" is "sa".
     */
    HexIDProvider storageAreaIDP;
    /**
	 * ID Provider for containment objects.
	 * Generates/makes containment object IDs: type "containment id" is "vd".
     */
    HexIDProvider containmentIDP;
    /**
	 * ID Provider for audit events.
	 * Generates/makes audit event IDs: type "audit event id" is "ae".
     */
    HexIDProvider auditIDP;
    /**
	 * ID Provider for access control lists (ACLs).
	 * Generates/makes ACL IDs: type "aclid" is "ac".
     */
    HexIDProvider aclIDP;
    /**
	 * ID Provider for group objects.
	 * Generates/makes group object IDs: type "group id" is "gr".
     */
    HexIDProvider groupIDP;
    /**
	 * ID Provider for user objects.
	 * Generates/makes user object IDs: type "user id" is "us"
     */
    HexIDProvider userIDP;

    /**
	 * ID Provider for alias set objects.
	 * Generates/makes alias set object IDs: type "aliaset id" is "as"
     */
    HexIDProvider aliasSetIDP;
    /**
	 * ID Provider for relation objects.
	 * Generates/makes relation object IDs: type "relation id" is "re"
     */
    HexIDProvider relIDP;
    /**
	 * ID Provider for sysobject objects.
	 * Generates/makes sysobject object IDs: type "sysobject id" is "sy"
     */
    HexIDProvider sysObjIDP;


    /** The "shared" dmr_content default single properties map. */
    Map<String, String> _contSpDbo = new HashMap<String, String>();

    /** The "shared" dmr_content default repeating properties map. */
    Map<String, ArrayList<String>> _contRpDbo = new HashMap<String, ArrayList<String>>();

    /** Count of docs created by this factory. */
    long docCount = 0;
    /** Count of ACLs created by this factory. */
    long aclCount = 0;
    /** Count of relationships created by this factory. */
    long relationCount = 0;
    /** Count of folders created by this factory. */
    long folderCount = 0;
    /** Count of groups created by this factory. */
    long groupCount = 0;

    /** Factory logger. */
    Logger logger = LogManager.getLogger(this.getClass());

    /** The DB Object Extractor Factory object handled by this class. */
    private DBObjectExtractorFactory extractorFactory = new DBObjectExtractorFactory();

    /** The actual type/supertype of an object. */
    private PreparedStatement findActualType;


    /**
     * Basic Constructor for EMAFactory.
     *
     * This CONSTRUCTOR takes the host and port of the MongoDB server and
     * allows the SETTINGS and the DATABASE NAME to be given separately.
     *
     * @param host The host of the MongoDB server.
     * @param port The port on the MongoDB server.
     * @param settingsFile The filesystem pathname to the settings/properties file.
     * @param dbName The name of the database to use/create/switch to, this is used
     * to allow other multiple databases to exist on the same MongoDB "server".
     * @throws MongoException If can't connect to MongoDB.
     * @throws FileNotFoundException If can't find settings file.
     * @throws IOException If can't read settings file.
     */
    public EMAFactory(String host, int port, String settingsFile, String dbName)
            throws MongoException, FileNotFoundException, IOException {

        // _m must be set before initMongoDB, which takes the database from it. The settings are
        // read first so the ID providers exist before any object is made.
        _m = new MongoClient(new ServerAddress(host, port));
        initSettingsFile(settingsFile);
        initMongoDB(dbName);
        initReusableContentDbos();
    }

    /**
     * Basic Constructor for EMAFactory with credentials.
     *
     * This CONSTRUCTOR takes the host and port of the MongoDB server and
     * allows the SETTINGS and the DATABASE NAME to be given separately.
     *
     * @param host The host of the MongoDB server.
     * @param port The port on the MongoDB server.
     * @param settingsFile The filesystem pathname to the settings/properties file.
     * @param dbName The name of the database to use/create/switch to, this is used
     * to allow other multiple databases to exist on the same MongoDB "server".
     * @param username The username credential to logon to MongoDB, or null for no authentication
     * @param password The password credential to authenticate along with username 
     * @throws MongoException If can't connect to MongoDB.
     * @throws FileNotFoundException If can't find settings file.
     * @throws IOException If can't read settings file.
     */
    public EMAFactory(String host, int port, String settingsFile, String dbName, String username, String password)
            throws MongoException, FileNotFoundException, IOException {
    	MongoCredential credential;
    	ServerAddress mServer = new ServerAddress(host, port);
    	if(username!=null) {
			// Credentials are always checked against the "admin" database, not against dbName. The
			// password must be non-null whenever a username is given, since toCharArray is called
			// on it.
			credential = MongoCredential.createCredential(username, "admin", password.toCharArray());
	    	_m = new MongoClient(mServer, Arrays.asList(credential));
    	}
    	else
    		_m = new MongoClient(mServer);
        initSettingsFile(settingsFile);
        initMongoDB(dbName);
        initReusableContentDbos();
    }
    /**
     * Explicit server object constructor for EMAFactory.
     *
     * This CONSTRUCTOR takes an existing Mongo object, which it uses to get a DB object
     * to use by name.
     *
     * @param m The Mongo instance to use.
     * @param settingsFile The filesystem pathname to the settings/properties file.
     * @param dbName The name of the database to use, create, or switch to.
     * @throws FileNotFoundException If can't find settings file.
     * @throws IOException If can't read settings file.
     */
    public EMAFactory(Mongo m, String settingsFile, String dbName)
            throws FileNotFoundException, IOException {

        // The caller's client is kept as given, and close() will shut it down.
        _m = m;
        initSettingsFile(settingsFile);
        initMongoDB(dbName);
        initReusableContentDbos();
    }

    /**
     * Explicit server object constructor for EMAFactory.
     *
     * This CONSTRUCTOR takes an existing MongoClient object, which it uses to get a DB object
     * to use by name.
     *
     * @param m The Mongo instance to use.
     * @param settingsFile The filesystem pathname to the settings/properties file.
     * @param dbName The name of the database to use, create, or switch to.
     * @throws FileNotFoundException If can't find settings file.
     * @throws IOException If can't read settings file.
     */
    public EMAFactory(MongoClient m, String settingsFile, String dbName)
            throws FileNotFoundException, IOException {

        _m = m;
        initSettingsFile(settingsFile);
        initMongoDB(dbName);
        initReusableContentDbos();
    }

    /**
     * Initializes the MongoDB database for loading.
     * Sets up the load collection that holds the objects for loading.
     * 
     * @param dbName The name of the database to use, create, or switch to.
     */
    private void initMongoDB(String dbName) {

        _db = _m.getDB(dbName);
        // An existing "load" collection is reused, so a factory opened on a populated database
        // continues the same queue.
        if (_db.collectionExists("load")) {
            _load = _db.getCollection("load");
        } else {
            _load = _db.createCollection("load", null);
        }
        //create a single "extracted" row for *dm_dbo if there is none yet
        if (_load.find(new BasicDBObject("type", "*dm_dbo")).count() == 0) {
            // The marker row has the same fields as the *dm_format and *dm_filestore rows queued
            // later: type, objId, status "extracted" and newObjId "unassigned".
            DBObject dbo = new BasicDBObject();
            dbo.put("type", "*dm_dbo");
            dbo.put("objId", "dm_dbo");
            dbo.put("status", "extracted");
            dbo.put("newObjId", "unassigned");
            _load.insert(dbo);
        }
    }

    /**
     * Initializes factory components based on the settings file.
     *
     * @param settingsFile The filesystem pathname to the settings/properties file.
     * @throws FileNotFoundException If can't find settings file.
     * @throws IOException If can't read settings file.
     */
    private void initSettingsFile(String settingsFile)
            throws FileNotFoundException, IOException {

        _p = new Properties();
        // A null path, a missing file or an unreadable file all leave _p empty rather than
        // failing. In that case defaults_dir becomes null, the seed falls back to the system
        // property or 0, and every file name maps to format "unknown".
        if (settingsFile != null) {
            try (FileReader settingsReader = new FileReader(settingsFile)) {
                _p.load(settingsReader);
            } catch (FileNotFoundException e) {
                System.out.println("Settings file: '" + settingsFile + "' not found, continuing without settings");
            } catch (IOException e) {
                System.out.println("Error reading settings file: '" + settingsFile + "', continuing without settings");
            }
        }
        _defaultsDir = _p.getProperty(DEFAULTS_DIR);
        _formatsMap = new ConcurrentHashMap<String, String>();
        _storageAreasMap = new ConcurrentHashMap<String, String>();
		//the seed comes from the settings file, otherwise from the system property, otherwise 0
		long seed = 0;
		if (_p.containsKey(ID_SEED)) {
			// A non-numeric id_seed, from either source, throws NumberFormatException out of the
			// constructor.
			seed = Long.parseLong(_p.getProperty(ID_SEED));
		} else {
			String seedVal = System.getProperty(ID_SEED);
			if (seedVal != null) {
				seed = Long.parseLong(seedVal);
			}
		}
        reseedIDProviders(seed);
    }

    /**
     * This replaces all thirteen providers, each built from the same seed with its own two-letter
     * type tag. The format map, the storage-area map and the counts are kept, so formats and
     * stores already seen keep the IDs they were given before the reseed.
     */
    public void reseedIDProviders(long seed) {
        docIDP = new HexIDProvider(seed, "do", 14);
        contIDP = new HexIDProvider(seed, "co", 14);
        formatIDP = new HexIDProvider(seed, "fo", 14);
        folderIDP = new HexIDProvider(seed, "fl", 14);
        storageAreaIDP = new HexIDProvider(seed, "sa", 14);
        containmentIDP = new HexIDProvider(seed, "vd", 14);
        auditIDP = new HexIDProvider(seed, "ae", 14);
        aclIDP = new HexIDProvider(seed, "ac", 14);
        groupIDP = new HexIDProvider(seed, "gr", 14);
        userIDP = new HexIDProvider(seed, "us", 14);
        aliasSetIDP = new HexIDProvider(seed, "as", 14);
        relIDP = new HexIDProvider(seed, "re", 14);
        sysObjIDP = new HexIDProvider(seed, "sy", 14);
    }

    /**
     * Clean-up routine.
     *
     * Empties all the non-system collections and drops the "load.ORIG" collection.
     * Do NOT remove the system collections.
     */
    public void clearDocumentCollections() {

        BasicDBObject delAll = new BasicDBObject();
        // System collections are skipped. "load.ORIG" is dropped outright, while every other
        // collection, including "load", is only emptied and so keeps its indexes. Emptying "load"
        // also removes the *dm_dbo marker row, which only initMongoDB puts back.
        for (String collName : _db.getCollectionNames()) {
            if (!collName.startsWith("system.")) {
                if (collName.equals("load.ORIG")) {
                    _db.getCollection("load.ORIG").drop();
                } else {
                    _db.getCollection(collName).remove(delAll);
                }
            }
        }
    }

    /**
     * Clean-up routine.
     *
     * Attempts to drop the entire database.
     */
    public void dropDB() {
        // After this, _db and _load still refer to the dropped database, and the *dm_dbo marker
        // row is gone with it.
        _db.dropDatabase();
    }

    /** 
     * Make a document.
     * 
     * This document gets its ID, chronicle and antecedent, persistent DB connection, and name.
     * Also initializes some version flags.
     * 
     * @param objectName The name for this document/object.
     * @return The new document, a fully realized object for saving/updating.
     */
    public Document newDocument(String objectName) {

        Document doc = new Document(this);
        // The ID is drawn and the count raised under the provider's lock, so two threads never get
        // the same ID and every drawn ID is counted.
        synchronized (docIDP) {
            doc.setObjectId(docIDP.getID());
            docCount++;
        }
        // A new document starts its own version chain, so its chronicle ID is its own object ID.
        // Its antecedent is the sixteen-zero ID, the same value newSysObject uses.
        doc.setChronicleId(doc.getObjectId());
        doc.setAntecedentId("0000000000000000");
        doc.setDBConnection(_db);
        doc.setObjectName(objectName);
        
        initVersionFlags(doc);

        return (doc);
    }

    /**
     * Creates a new empty (content) Content object.
     *
     * @return The blank Content object for loading.
     */
    public Content newContent() {

        Content cobj = new Content(this);
        cobj.setDBConnection(_db);
        synchronized (contIDP) {
            cobj.setObjectId(contIDP.getID());
        }
        return (cobj);
    }

    /**
     * Creates a new sysobject.
     * 
     * @param objectName The name for this sysobject.
     * @return SysObject
     */
	public SysObject newSysObject(String objectName) {
		SysObject sysObj = new SysObject(this);
		synchronized (sysObjIDP) {
			sysObj.setObjectId(sysObjIDP.getID());
		}
		sysObj.setChronicleId(sysObj.getObjectId());
		sysObj.setAntecedentId("0000000000000000");
		sysObj.setDBConnection(_db);
		sysObj.setObjectName(objectName);
		initVersionFlags(sysObj);
		return sysObj;
	}

	/**
	 * Shared by documents, sysobjects and folders. The flags are stored as the strings "0" and
	 * "1", like every other single attribute set here. Folders get these flags, but unlike
	 * documents and sysobjects they get no chronicle or antecedent ID.
	 */
	private void initVersionFlags(SysObject sysObj) {
        sysObj.setSingleAttribute("i_direct_dsc", "0");
		sysObj.setSingleAttribute("i_latest_flag", "1");
		sysObj.setSingleAttribute("i_has_folder", "1");
	}

    /**
     * Loads a document from the MongoDB database.
     * 
     * @param objectId The ID for the object "r_object_id".
     * @param type The TYPE of the object (as against super-types).
     * @param bOrig TRUE to read from the ".ORIG" collections.
     * @return The loaded document.
     */
    public Document getDocument(String objectId, String type, boolean bOrig) {

        Document doc = new Document(this);
        doc.setObjectId(objectId);

        //*_sp contains the single-valued properties (and the ID etc. for the object itself)
        BasicDBObject objIdDbo = new BasicDBObject();
        objIdDbo.put("r_object_id", objectId);
        String origSuffix = bOrig ? ".ORIG" : "";
        // Collection names are built from the type. For example, type "dm_document" with bOrig
        // reads "dm_document_sp.ORIG". If nothing matches, the document keeps only the given
        // objectId and the DB connection.
        DBCursor spCrsr = _db.getCollection(type + "_sp" + origSuffix).find(objIdDbo);
        while (spCrsr.hasNext()) {
            DBObject thisSp = spCrsr.next();
            // When several rows match, later rows overwrite earlier values key by key. The Mongo
            // "_id" is stored as the Mongo object ID, never as an attribute.
            for (String key : thisSp.keySet()) {
                if (key.equals("_id")) {
                    doc.setMongoObjectId(thisSp.get(key));
                } else if (key.equals("r_object_id")) {
                    doc.setObjectId((String) thisSp.get(key));
                } else if (key.equals("i_antecedent_id")) {
                    doc.setAntecedentId((String) thisSp.get(key));
                } else if (key.equals("i_chronicle_id")) {
                    doc.setChronicleId((String) thisSp.get(key));
                } else if (key.equalsIgnoreCase("_class")) {
                    //skip the class marker
                } else {
                    // Values pass through cleanValue so that Mongo and SQL sources yield the same
                    // date and size formats.
                    doc.setSingleAttribute(key, cleanValue(key, (String) thisSp.get(key)));
                }
            }
        }
        spCrsr.close();

		// *_rp contains the repeating properties
        DBCursor rpCrsr = _db.getCollection(type + "_rp" + origSuffix).find(objIdDbo);
        while (rpCrsr.hasNext()) {
            DBObject thisRp = rpCrsr.next();
            for (String key : thisRp.keySet()) {
                if (key.equals("_id")) {
                    // Each repeating row's "_id" is collected in read order. Row bookkeeping
                    // fields are skipped, and null values are dropped so they add no entry to a
                    // repeating list.
                    doc.appendRepeatingId(thisRp.get(key));
                } else if (key.equals("r_object_id")
                        || key.equals("i_position") || key.equals("__num_position")
						|| key.equals("_class")) {
                    //NOP
                } else {
                    String value = (String)thisRp.get(key);
					if (value!=null)
						doc.setRepeatingAttribute(key, cleanValue(key, value));
                }
            }
        }
        rpCrsr.close();
        
        doc.setDBConnection(_db);

        return (doc);
    }
    
    /**
     * Loads a document from an SQL database.
     * 
     * @param connId The SQL DBMS Connection ID.
     * @param conn The SQL DBMS Connection.
     * @param objId The ID for the object "r_object_id".
     * @param type The TYPE of the object (as against super-types).
     * @return The loaded document.
     */
    public Document getDocument(String connId, Connection conn, String objId, String type) {

        Document doc = new Document(this);
        DBObjectExtractor dbox = extractorFactory.getCreateDBObjectExtractor(connId, conn, type);
        try {

            //*_sp contains the single-valued properties (and the ID etc. for the object itself)
            PreparedStatement spStmt = dbox.getSinglePropertyStmt();
            spStmt.setString(1, objId);

            ResultSet spRset = spStmt.executeQuery();

            int spColCount = spRset.getMetaData().getColumnCount();

            while (spRset.next()) {
                // A row whose r_object_type differs from the requested type ends the load. The
                // document then comes back with only what earlier rows set, with no DB connection
                // and no repeating properties.
                if (!spRset.getString("r_object_type").equals(type)) {
                    spRset.close();
                    return doc; //the object is of another type, return the document as is
                }
                for (int i = 1; i <= spColCount; i++) {
                    // Column names are lowercased so they match the lowercase names compared
                    // below, whatever case the DBMS reports.
                    String key = spRset.getMetaData().getColumnName(i).toLowerCase();
                    String value = spRset.getString(i);
                    if (key.equals("r_object_id")) {
                        doc.setObjectId(value);
                    } else if (key.equals("i_antecedent_id")) {
                        doc.setAntecedentId(value);
                    } else if (key.equals("i_chronicle_id")) {
                        doc.setChronicleId(value);
                    } else {
                        doc.setSingleAttribute(key, cleanValue(key, value));
                    }
                }
            }
            spRset.close();

            //*_rp contains the repeating properties
            PreparedStatement rpStmt = dbox.getRepeatingPropertyStmt();
            rpStmt.setString(1, objId);
            
            ResultSet rpRset = rpStmt.executeQuery();
            int rpColCount = rpRset.getMetaData().getColumnCount();

            while (rpRset.next()) {
                for (int i = 1; i <= rpColCount; i++) {
                    String key = rpRset.getMetaData().getColumnName(i).toLowerCase(); //lc'ng repeating prop names
                    String value = rpRset.getString(i);
                    if (key.equals("r_object_id")
                            || key.equals("i_position")
                            || key.equals("__num_position")) {
                        //NOP
                    } else if (value != null) {
                        doc.setRepeatingAttribute(key, cleanValue(key, value));
                    }
                }
            }
            rpRset.close();

            doc.setDBConnection(_db);

        } catch (SQLException sqlexc) {
            // On SQLException the trace is printed and the partly filled document is returned,
            // never null.
            sqlexc.printStackTrace();
        }

        return (doc);
    }

    /**
     * Clean up values in the doc DBO.
     *
     * @param key The property name to correct for, e.g. r_full_content_size.
     * @param value The actual value of the property to be corrected.
     * @return The "corrected value" of the property.
     */
    private String cleanValue(String key, String value) {

        // The sentinel dates are tested before the format rewrites for a reason. "1753/01/01
        // 00:00:00" is 19 characters and "1753-01-01 00:00:00.0" is 21, so either would otherwise
        // be reshaped into an ordinary date instead of becoming "NULLDATE". A null value passes
        // through unchanged.
        if (value == null) {
            return (value);
        } else if (value.equals("1-01-01 00:00:00")
                || value.equals("1753-01-01 00:00:00.0")
                || value.equals("1753/01/01 00:00:00")
                || value.equals("0001-01-01 00:00:00")
                || value.equals("0001/01/01 00:00:00")
                ) {
            // Every known spelling of an empty date maps to the one token "NULLDATE", so later
            // code has a single value to test.
            return ("NULLDATE");
        } else if (key.equals("r_full_content_size") && value.endsWith(".0")) {
            // For example, "1024.0" becomes "1024". Only this key gets the bare ".0" trim. Any
            // other value ending in ".0" is trimmed only when it also has the 21-character
            // timestamp layout.
            return (value.substring(0, value.length() - 2));
        } else if (value.length() == 21 && value.endsWith(".0")
                && value.charAt(4) == '-' && value.charAt(7) == '-' && value.charAt(10) == ' '
                && value.charAt(13) == ':' && value.charAt(16) == ':') {
            // Positions 4, 7, 10, 13 and 16 must hold the date and time separators. For example,
            // "2004-03-15 09:41:07.0" becomes "2004-03-15 09:41:07".
            return (value.substring(0, value.length() - 2));
        } //dates of the form yyyy-mm-dd hh:mm:ss.0 lose the trailing .0
        else if (value.length() == 19) {
            // The slash form is turned into the dash form so both sources yield one layout. For
            // example, "2004/03/15 09:41:07" becomes "2004-03-15 09:41:07". Other 19-character
            // values are returned untouched.
            if (value.charAt(4) == '/' && value.charAt(7) == '/' && value.charAt(10) == ' '
                    && value.charAt(13) == ':' && value.charAt(16) == ':') {
                return (value.replace('/', '-'));
            } else {
                return (value);
            }
        } //dates of the "legacy format" yyyy/mm/dd xx:yy:zz, always of this length, are converted
        else {
            return (value);
        }
    }

    /** 
     * Make a document from an existing documentum document.
     * This imports a document FROM a REPOSITORY NODE, all parameters are captured.
     * 
     * @param persistentObject The IDfPersistentObject to "crawl".
     * @return The new document, or null on a DFC error.
     */
    public Document getDocument(IDfPersistentObject persistentObject) {

        Document doc = new Document(this);
        try {
            doc.setObjectId(persistentObject.getObjectId().getId());
            doc.setDBConnection(_db);

            for (int i = 0; i < persistentObject.getAttrCount(); i++) {
                IDfAttr thisAttr = persistentObject.getAttr(i);
                String thisAttrName = thisAttr.getName();
                boolean isRepeating = thisAttr.isRepeating();

                if (!isRepeating) {
                    if (thisAttrName.equals("r_object_id")) {
                        doc.setObjectId(persistentObject.getString(thisAttrName)); //objectId is set up above, this confirms it
                    } else if (thisAttrName.equals("i_antecedent_id")) {
                        doc.setAntecedentId(persistentObject.getString(thisAttrName));
                    } else if (thisAttrName.equals("i_chronicle_id")) {
                        doc.setChronicleId(persistentObject.getString(thisAttrName));
                    } else {
                        // Repository values are stored as getString returns them, without
                        // cleanValue, unlike the Mongo and SQL loaders.
                        doc.setSingleAttribute(thisAttrName, persistentObject.getString(thisAttrName));
                    }
                } else {
                    if (thisAttrName.equals("_id")
                            || thisAttrName.equals("r_object_id")
                            || thisAttrName.equals("i_position")
                            || thisAttrName.equals("__num_position")
							|| thisAttrName.equals("_class")) {
                        //NOP
                    } else {
                        // Repeating values are appended in index order, from 0 to getValueCount
                        // minus 1.
                        for (int j = 0; j < persistentObject.getValueCount(thisAttrName); j++) {
                            doc.setRepeatingAttribute(thisAttrName, persistentObject.getRepeatingString(thisAttrName, j));
                        }
                    }
                }
            }

        } catch (DfException dfexc) {
            dfexc.printStackTrace();
            // Only this loader returns null, so callers must check for it.
            return (null);
        }

        return (doc);
    }

    /**
     * Make a folder. This method doesn't do any database i/o, but it does
     * generate and use an ID, get a connection, and set a name.
     *
     * @param name The name to be assigned to the new folder.
     * @return The new Folder object.
     */
    public Folder newFolder(String name) {

        Folder fld = new Folder(this);
        //synchronized BLOCK takes the next ID and increments the count
        synchronized (folderIDP) {
            fld.setObjectId(folderIDP.getID());
            folderCount++;
        }
        fld.setDBConnection(_db);
        fld.setObjectName(name);
        initVersionFlags(fld);

        return (fld);
    }

    /** 
     * Make a relation object - also gets id and name. 
     * 
     * @param relationName The name of the relation.
     * @return The newly created relation.
     */
    public Relation newRelation(String relationName) {

        Relation rel = new Relation(this);
        //synchronized BLOCK takes the next ID and increments the count
        synchronized (relIDP) {
            rel.setObjectId(relIDP.getID());
            relationCount++;
        }
        rel.setDBConnection(_db);
        rel.setRelationName(relationName);

        return (rel);
    }

    /**
     * Make an Audit Event object from the single and repeating properties
     * of an object.
     *
     * If the single properties already contain "audited_obj_id", they are copied
     * as they are and the event is flagged for NEW writing; otherwise the event
     * is filled from the properties of the audited object.
     *
     * @param sngl The single-valued properties.
     * @param rptg The repeating properties.
     * @return The new AuditEvent instance.
     */
    public AuditEvent newAuditEvent(DBObject sngl, RepeatingAttributeSet rptg) {

        AuditEvent ae = new AuditEvent();
		ae.setDBConnection(_db);
		synchronized (auditIDP) {
			ae.setObjectId(auditIDP.getID());
		}
        // A DBO carrying "audited_obj_id" is already in audit-event shape, so it is copied whole.
        // Otherwise the fields are mapped from the audited object's own properties. A fresh audit
        // ID is drawn in both cases.
        if (sngl.containsField("audited_obj_id")) { //ONLY if the DBO has been flagged for NEW writing
            ae.setWriteToNEW(true);
            ae.copyFromDBObject(sngl);
        } else {
            ae.setAuditedObjID((String) sngl.get("r_object_id"));
            ae.setObjectName((String) sngl.get("object_name"));
            ae.setObjectType((String) sngl.get("r_object_type"));
            ae.setAclDomain((String) sngl.get("acl_domain"));
            ae.setAclName((String) sngl.get("acl_name"));
            ae.setChronicleID((String) sngl.get("i_chronicle_id"));
            ae.setControllingApp((String) sngl.get("a_controlling_app"));
            ae.setCurrentState((String) sngl.get("a_status"));
            ae.setOwnerName((String) sngl.get("owner_name"));
            try {
                // Only the first r_version_label value is used. Any failure reading it is logged
                // and leaves the label unset.
                ae.setVersionLabel(rptg.getValueList("r_version_label").get(0));
            } catch (Exception e) {
                logger.error("Error reading version label from object: " + sngl.get("r_object_id"));
            }
        }
        ae.parentConn = this;

        return (ae);
    }

    /**
     * Make a Group object. This method doesn't do any database i/o, but it does
     * generate and use an ID, get a connection, and set a name.
     *
     * @param groupName The name of the group, accessed by the public API.
     * @return The new Group object.
     */
    public Group newGroup(String groupName) {
        Group grp = new Group(this);
        //synchronized BLOCK takes the next ID and increments the count
		synchronized (groupIDP) {
			grp.setObjectId(groupIDP.getID());
			groupCount++;
		}
		// Each group also draws an ID from the user provider for its user counterpart, so creating
		// a group advances both sequences.
		synchronized (userIDP) {
			grp.setUserObjectId(userIDP.getID()); // this one is for the "USER
		}
												// object counterpart"
        grp.setDBConnection(_db);
        grp.setGroupName(groupName);
        return (grp);
    }

    /**
     * Make an Access Control List object.
	 * 
	 * @param aclName
	 *            The name of the access control list.
	 * @param aclDomain
	 *            The access control domain.
     * @return The new AccessControlList object.
     */
    public AccessControlList newAccessControlList(String aclName, String aclDomain) {

        AccessControlList acl = new AccessControlList(aclName, aclDomain);
        synchronized (aclIDP) {
            acl.setObjectId(aclIDP.getID());
            aclCount++;
        }
        acl.setDBConnection(_db);

        return (acl);
    }

    /**
     * Implements a factory for *dm_aliasset objects (created from an object name and owner).
     * 
     * @param name The name of the alias set.
     * @param owner The owner of the alias set.
     * @return The new *dm_aliasset object.
     */
    public AliasSet newAliasSet(String name, String owner) {
        AliasSet as = new AliasSet(name, owner);
        synchronized (aliasSetIDP) {
            as.setObjectId(aliasSetIDP.getID());
        }
        as.setDBConnection(_db);
        return (as);
    }

	public FolderCache newFolderCache() {
		return new FolderCache(this);
	}
	
	public FolderCache newFolderCache(String sep) {
		return new FolderCache(this, sep);
	}
	
	public GroupCache newGroupCache() {
		return new GroupCache(this);
	}
	
	public RelationCache newRelationCache() {
		return new RelationCache(this);
	}
	
	public ACLCache newACLCache() {
		return new ACLCache(this);
	}
	
	public DocumentCache newDocumentCache() {
		return new DocumentCache(this);
	}

	public AliasSetCache newAliasSetCache() {
		return new AliasSetCache(this);
	}

	protected String getAuditId() {
		String id;
		// This shares the provider and lock with newAuditEvent, so IDs from both paths come from
		// one sequence.
		synchronized (auditIDP) {
			id = auditIDP.getID();
		}
        return (id);
    }

    /**
     * Gets the next global ID for a content object, synchronized on the content ID provider.
     *
     * @return The content id string.
     */
    protected String getContentId() {
        String id;
        // This uses the same provider and lock as newContent, so content IDs from both paths form
        // one sequence. Neither path raises a count.
        synchronized (contIDP) {
			id = contIDP.getID();
        }
        return (id);
    }

    protected String getContainmentId() {
        String id;
        synchronized (containmentIDP) {
			id = containmentIDP.getID();
        }
        return (id);
    }

    /**
     * Gets (or loads and caches) the defaults for a particular type. 
     * Looks for a file "defaults_<type>.properties".
    *
     * @param typeName The type of the object for which to get attribute defaults.
     * @return The map of defaults.
	 */
    protected Map<String, String> getDefaultsForType(String typeName) {

        if (_defaultsMap.containsKey(typeName))
        {
            // Every caller gets this same map instance, so a change made by one caller is seen by
            // all later ones. A type is cached with whatever PropertyUtility returned for it, even
            // when no file was found.
            return (_defaultsMap.get(typeName)); //cached version, use this to speed things up
        } else {
            Map<String, String> newDefaults = PropertyUtility.findLoadPropertiesFile("defaults_" + typeName + ".properties");
            _defaultsMap.put(typeName, newDefaults);
            return (newDefaults);
        }
    }

    /**
     * Loads repeating defaults for a type from a file.
     * Each value is split on "|" into a list.
	 * 
	 * @param typeName
	 *            This is the object type without DB hierarchy prefix.
	 * 
	 * @return Map for repeating defaults.
     */
    protected Map<String, ArrayList<String>> getRepeatingDefaultsForType(String typeName) {
        //if the map is cached then return it
        if (_defaultsMapRptg.containsKey(typeName)) {
            return (_defaultsMapRptg.get(typeName));
        } else {
            // Repeating defaults have their own cache, so a type name may sit in both caches. For
            // dmr_content the file read is "defaults_dmr_content-repeating.properties".
            Map<String, String> newRawDefaults = PropertyUtility.findLoadPropertiesFile("defaults_" + typeName + ".properties");
            Map<String, ArrayList<String>> newDefaults = new HashMap<String, ArrayList<String>>();
            for (String key : newRawDefaults.keySet()) {
                // The "|" is escaped because split takes a regex, so "a|b|c" gives [a, b, c].
                // String.split drops trailing empty strings, so "a|b|" gives [a, b].
                newDefaults.put(key, new ArrayList<String>(Arrays.asList(newRawDefaults.get(key).split("\\|"))));
            }
            _defaultsMapRptg.put(typeName, newDefaults);
            return (newDefaults);
        }
    }

    /**
     * Gets the format name for a filename based on the file extension.
     * 
     * @param fileName The file name.
     * @return The format name from the settings, or "unknown".
     */
    protected String getFormatForFileName(String fileName) {
        String format;
		int ix = fileName.lastIndexOf(".");
        if (ix != -1) {
            // The extension keeps its dot and is lowercased. For example, "Report.PDF" looks up
            // "format.pdf" and "a.tar.gz" looks up "format.gz". A name without a dot, or an
            // extension with no mapping, gives "unknown".
            String dosExt = fileName.substring(ix);
            format = _p.getProperty("format" + dosExt.toLowerCase());
			if (format == null) {
                format = "unknown";
            }
        } else {
            format = "unknown";
        }
        return (format);
    }

    /**
     * Gets the ID of a format, aka format object, given a format NAME.
     * Puts new dm_format objects into the load queue when a new format is encountered.
     *
     * @param format The content format name.
     * @return formatID The id of the format.
     */
    protected String getIDForFormat(String format) {

        String formatID;
        if (_formatsMap.containsKey(format)) {
            formatID = _formatsMap.get(format);
        } else {
            // The first time a format name is seen it gets a new ID, which is remembered only in
            // this factory's map. Another factory on the same database queues the name again.
            synchronized (formatIDP) {
                if (_formatsMap.containsKey(format)) {
                    return (_formatsMap.get(format));
                }
				// gets the next ID from the ID Provider
				formatID = formatIDP.getID();
                _formatsMap.put(format, formatID);
            }
            // put the new format into the load queue
            BasicDBObject idDbo = new BasicDBObject();
            idDbo.put("type", "*dm_format");
            idDbo.put("name", format);
            idDbo.put("objId", formatID);
            idDbo.put("status", "extracted");
            idDbo.put("newObjId", "unassigned");
            _load.insert(idDbo);
        }
        return (formatID);
    }

    /** Gets the ID for a storage area, from the map if known, otherwise a new one that is stored in the map.
     *
     * @param storageArea The storage area name.
     * @return storageAreaID The id for a storage area
     */
    protected String getIDForStorageArea(String storageArea) {

        String storageAreaID;

        if (_storageAreasMap.containsKey(storageArea)) {
            storageAreaID = _storageAreasMap.get(storageArea);
        } else {
            // This follows the same pattern as getIDForFormat, but queues the row with type
            // "*dm_filestore".
            synchronized (storageAreaIDP) {
                if (_storageAreasMap.containsKey(storageArea)) {
                    return (_storageAreasMap.get(storageArea));
                }
                storageAreaID = storageAreaIDP.getID();
                _storageAreasMap.put(storageArea, storageAreaID);
            }
            // put the new storage area into the load queue
            BasicDBObject idDbo = new BasicDBObject();
            idDbo.put("type", "*dm_filestore");
            idDbo.put("name", storageArea);
            idDbo.put("objId", storageAreaID);
            idDbo.put("status", "extracted");
            idDbo.put("newObjId", "unassigned");
            _load.insert(idDbo);
        }
        return (storageAreaID);
    }

    /** Creates the reusable SP and RP dbo's for objects of type "dmr_content"
     */
    private void initReusableContentDbos() {

        // The defaults are copied into the shared maps once. The repeating lists are the same
        // ArrayList instances held in the defaults cache, so changing one list changes it in both
        // places.
        _contSpDbo.putAll(getDefaultsForType("dmr_content"));
        _contRpDbo.putAll(getRepeatingDefaultsForType("dmr_content-repeating"));
    }

    /** Gets the single-props defaults dbo for a content object.
     *
     * @return Map for single-valued defaults.
     */
    protected Map<String, String> getReusableSpDbo() {
        // Every caller gets this one shared map, not a copy. The same holds for the repeating map
        // below.
        return (_contSpDbo);
    }

    /** Gets the repeating-props defaults dbo for a content object.
     *
     * @return contRP The repeating dbo.
     */
    protected Map<String, ArrayList<String>> getReusableRpDbo() {
        return (_contRpDbo);
    }

    /** Gets the number of documents for this factory.
     *
     * @return The number of document objects created by this factory.
     */
    public long getDocCount() {
        return (docCount);
    }

    /** Gets the number of ACLs for this factory.
     *
     * @return The number of ACL objects created by this factory.
     */
    public long getAclCount() {
        return (aclCount);
    }

    /** Gets the number of relationships for this factory.
     *
     * @return The number of relationship objects created by this factory.
     */
    public long getRelationCount() {
        return (relationCount);
    }

    /** Gets the number of folders for this factory.
     *
     * @return The number of folder objects created by this factory.
     */
    public long getFolderCount() {
        return (folderCount);
    }

    /** Gets the number of groups for this factory.
     *
     * @return The number of group objects created by this factory.
     */
    public long getGroupCount() {
        return (groupCount);
    }

    /** Resets the counts of created objects of a type. */
    public void resetCounts() {

        // Only the counts restart. The ID providers carry on, so IDs are not handed out again
        // after a reset.
        docCount = 0;
        folderCount = 0;
        aclCount = 0;
        relationCount = 0;
        groupCount = 0;
    }

    /**
     * Closes the connection to the MongoDB database server.
     */
    public void close() {
        // This closes the client even when it was passed in through a constructor, so a caller
        // sharing that client cannot use it afterwards.
        _m.close();
    }

    /** Get the DB in case we want to do other DB things by hand.
     *
     * @return The (MongoDB) DB in use.
     */
    public DB getDB() {
        return (_db);
    }
}
