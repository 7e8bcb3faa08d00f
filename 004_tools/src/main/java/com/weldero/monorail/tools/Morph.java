/*
 * Moves the selected objects of one repository type to another. It copies their single-value and
 * repeating rows from the target database into a freshly dropped Mongo database, optionally
 * transforms them there, and deletes them from every table in the old type's hierarchy. It then
 * feeds the Mongo rows back through IngestionEngine under the new type. Settings come from
 * parseParameters (a defaults file named by a system property, then flags or a Properties object)
 * or from setters, and run() checks them before and after init() fills gaps from named
 * connections. One JDBC connection with auto-commit off carries the deletes and the lifecycle and
 * aspect updates, so a dry run rolls back where a normal run commits.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.client.DfClient;
import com.documentum.fc.client.IDfClient;
import com.documentum.fc.client.IDfSession;
import com.documentum.fc.common.DfLoginInfo;
import com.documentum.fc.common.IDfLoginInfo;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.engine.EngineParameters;
import com.weldero.monorail.engine.IngestionEngine;
import com.weldero.monorail.mongo.DBtoMongoUtils;
import com.weldero.monorail.repositorytools.types.TypeHelper;
import com.weldero.monorail.tools.transform.ITypeTransform;
import com.weldero.monorail.tools.transform.engine.TransformEngine;
import com.weldero.monorail.tools.transform.engine.TransformEngineParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a "morphing" tool for content to move data from an old type to a new
 * type. It does this by collecting the data from the old type table(s) and
 * re-ingesting it into the attribute-equivalent columns of the new type.
 * 
 * The operation of Morph: 1. Find the matching records from the old_type table
 * 2. Read the matching records from old type into Mongo 3. Execute any
 * additional transforms required 4. Delete the selected content from all old
 * type tables in the repository 5. Use the standard ingestion process to
 * re-ingest the records into the new_type tables 6. Any further updates
 * necessary
 */
public class Morph {

    /**
     * Compared with each entry of the detach-aspects list in detachAspects(). An entry equal to it
     * clears every non-null aspect name instead of one named aspect. The comparison is
     * String.equals against this object, so it matches only the exact text "ALL".
     */
    public static final Object ALL_ASPECTS = "ALL";
    /**
     * System property naming a properties file that parseParameters(String[]) reads before the
     * flags, so any flag on the command line overwrites the file's value for the same setting.
     */
    public static final String OPT_DEFAULTS = "options.default";

    // Mongo connection info
    String _mongoHost = null;
    /**
     * -1 marks the port as unset; validate() and validateUI() test for exactly this value, so any
     * other number, even 0, counts as provided.
     */
    int _mongoPort = -1;
    String _mongoDB = null;
    String _mongoUsername = null;
    /**
     * May hold an encrypted value: init() and run() overwrite this field with the result of
     * decryptPassword before they connect.
     */
    String _mongoPassword = null;

    // Target JDBC connection info
    String _targetJdbcDriver = null;
    String _targetJdbcConnection = null;
    String _targetJdbcUsername = null;
    /**
     * Overwritten in run() by decryptPassword before the JDBC connection is opened, and then
     * passed in that form to the ingestion engine.
     */
    String _targetJdbcPassword = null;

    // Repository connection info
    String _repositoryName = null;
    String _repositoryUsername = null;
    String _repositoryPassword = null;
    
    // Connection details by name
    String _mongoConnectionName = null;
    String _targetConnectionName = null;
    /**
     * When any of these three names is set, run() calls init(), which looks each name up in the
     * EMAUI Mongo database and copies the stored details into the matching fields.
     */
    String _repositoryConnectionName = null;
    
    

    // Process parameters
    String _oldType = null;
    String _newType = null;
    /**
     * SQL condition spliced into the extraction, relation, delete, lifecycle and aspect
     * statements. When it is null, every object of the old type is selected for extraction and
     * deletion.
     */
    String _whereClause = null;
    boolean _bDryRun = false;
    boolean _bNoBatch = false;
    /**
     * Empty by default, so the merge loop in run() does nothing unless relation names are
     * supplied.
     */
    String[] _mergeRelations = new String[0];
    /**
     * Empty by default; run() calls detachAspects() only when this array has at least one entry.
     */
    String[] _detachAspects = new String[0];
    String _transformFilename = null;
    /**
     * 0 until -tf/-sf (or their property keys) set it. hasTransform() decides whether any
     * transform runs. This value only picks the kind, and any value other than
     * DEF_MODE_PROPERTIES_FILE takes the script branch in run().
     */
    int definitionMode = 0;
    /**
     * Stays null unless -sl or script-libraries is given; it is passed unchanged to the script
     * transform.
     */
    String[] _scriptLibraries = null;
    boolean _detachLifecycle = false;
    boolean _bSingle2Repeating = false;
    boolean _bRepeating2Single = false;

    Logger lgr = LogManager.getLogger(this.getClass().getName());

    /**
     * Chosen by -tf or transform-file: the transform file is read as property definitions through
     * initForPropertyFileTransform.
     */
    public static final int DEF_MODE_PROPERTIES_FILE = 1;
    /**
     * Chosen by -sf or script-file. In this mode run() also builds an EMAFactory over the working
     * Mongo database for the script transform.
     */
    public static final int DEF_MODE_SCRIPT_FILE = 2;

    /**
     * Constructor to create an empty Morph object. Set the individual
     * properties, call validate() to confirm options are correct and then
     * call run() to begin the process.
     */
    public Morph() {
    }

    /**
     * Constructor that takes an Array of command line flags and arguments.
     * 
     * Arguments are parsed with minimal validation, then validate() should be
     * used to verify options are correct, and then call run() to begin the
     * process.
     * 
     * @param args
     *            : command line arguments
     */
    public Morph(String[] args) {
        // Parsing can end the JVM: a help flag exits with status 0, and a malformed flag prints
        // usage and exits with status 1.
        parseParameters(args);
    }

    /**
     * Constructor to run with parameters provided in a Properties object.
     * 
     * Arguments are parsed with minimal validation, then validate() should be
     * used to verify options are correct, and then call run() to begin the
     * process.
     * 
     * @param args
     *            : Properties object with parameters
     */
    public Morph(Properties args) {
        parseParameters(args);
    }

    /**
     * Main program for running the morphing process.
     * 
     * @param args
     *            : command line arguments
     */
    public static void main(String[] args) {
        // No validate() call is needed here, because run() validates on its own and prints usage
        // instead of proceeding when settings are missing.
        Morph ing = new Morph(args);
        ing.run();
    }

    /**
     * Parameter parser for Morph. Populates the object from command line
     * arguments.
     *
     * Supports the following command flags (with alternate format as
     * applicable):
     * <ul>
     * <li>-td (--target-driver)
     * <li>-tc (--target-connection)
     * <li>-tu (--target-user)
     * <li>-tp (--target-password)
     * <li>-rn (--repository-name)
     * <li>-ru (--repository-username)
     * <li>-rp (--repository-password)
     * <li>-mh (--mongo-host)
     * <li>-mp (--mongo-port)
     * <li>-md (--mongo-db)
     * <li>-ot (--old-type)
     * <li>-nt (--new-type)
     * <li>-wh (--where-clause)
     * <li>-mr (--merge-relations)
     * <li>-dl (--detach-lifecycle)
     * <li>-da (--detach-aspects)
     * <li>-tf (--transform-file)
     * <li>-sf (--script-files)
     * <li>-sl (--script-libraries)
     * <li>-dr (--dry-run)
     * <li>-nb (--no-batch)
     * <li>-h (--help)
     * </ul>
     * 
     * @param args
     *            : command line arguments
     */
    public void parseParameters(String[] args) {

        // The defaults file is applied first so that the flags below overwrite it. The Properties
        // overload sets several fields even when their keys are absent, which is harmless only
        // because it runs before any flag. This call sits outside the try below, so an error from
        // it reaches the caller.
        String propsFile = System.getProperty(Morph.OPT_DEFAULTS);
        if (propsFile != null) {
            this.parseParameters(PropertyUtility.readFromFile(propsFile));
        }

        try {
            // A flag that takes a value advances ix to consume it. A value flag given last, with
            // nothing after it, throws ArrayIndexOutOfBoundsException, which the catch below turns
            // into usage and exit 1. A token that matches no flag falls through every branch and
            // is ignored.
            for (int ix = 0; ix < args.length; ix++) {
                if (args[ix].equals("-td") || args[ix].equals("--target-driver")) {
                    ix++;
                    this.setTargetJdbcDriver(args[ix]);
                } else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
                    ix++;
                    this.setTargetJdbcConnection(args[ix]);
                } else if (args[ix].equals("-tu") || args[ix].equals("--target-user")) {
                    ix++;
                    this.setTargetJdbcUsername(args[ix]);
                } else if (args[ix].equals("-tp") || args[ix].equals("--target-password")) {
                    ix++;
                    this.setTargetJdbcPassword(args[ix]);
                } else if (args[ix].equals("-rn") || args[ix].equals("--repository-name")) {
                    ix++;
                    this.setRepositoryName(args[ix]);
                } else if (args[ix].equals("-ru") || args[ix].equals("--repository-user")
                        || args[ix].equals("--repository-username")) {
                    ix++;
                    this.setRepositoryUsername(args[ix]);
                } else if (args[ix].equals("-rp") || args[ix].equals("--repository-password")) {
                    ix++;
                    this.setRepositoryPassword(args[ix]);
                } else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
                    ix++;
                    this.setMongoHost(args[ix]);
                } else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
                    ix++;
                    // A non-numeric port throws NumberFormatException, which is caught below like
                    // any other parse error.
                    this.setMongoPort(Integer.parseInt(args[ix]));
                } else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
                    ix++;
                    this.setMongoDB(args[ix]);
                } else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
                    ix++;
                    this.setMongoUsername(args[ix]);
                } else if (args[ix].equals("-mpw") || args[ix].equals("-mpa") || args[ix].equals("--mongo-password")) {
                    ix++;
                    this.setMongoPassword(args[ix]);
                } else if (args[ix].equals("-mcn") || args[ix].equals("--mongo-connection-name")) {
                    ix++;
                    this.setMongoConnectionName(args[ix]);
                } else if (args[ix].equals("-tcn") || args[ix].equals("--target-connection-name")) {
                    ix++;
                    this.setTargetConnectionName(args[ix]);
                } else if (args[ix].equals("-rcn") || args[ix].equals("--repository-connection-name")) {
                    ix++;
                    this.setRepositoryConnectionName(args[ix]);
                } else if (args[ix].equals("-ot") || args[ix].equals("--old-type")) {
                    ix++;
                    this.setOldType(args[ix]);
                } else if (args[ix].equals("-nt") || args[ix].equals("--new-type")) {
                    ix++;
                    this.setNewType(args[ix]);
                } else if (args[ix].equals("-wh") || args[ix].equals("--where-clause")) {
                    ix++;
                    this.setWhereClause(args[ix]);
                } else if (args[ix].equals("-mr") || args[ix].equals("--merge-relations")) {
                    ix++;
                    this.setMergeRelations(args[ix]);
                } else if (args[ix].equals("-dl") || args[ix].equals("--detach-lifecycle")) {
                    // Switch flags such as this one take no value, so ix is not advanced.
                    this.setDetachLifecycle(true);
                } else if (args[ix].equals("-da") || args[ix].equals("--detach-aspects")) {
                    ix++;
                    this.setDetachAspects(args[ix]);
                } else if (args[ix].equals("-tf") || args[ix].equals("--transform-file")) {
                    ix++;
                    this.setTransformFilename(args[ix]);
                    // -tf and -sf write the same filename field. Whichever appears later wins both
                    // the file and the definition mode.
                    this.setDefinitionMode(Morph.DEF_MODE_PROPERTIES_FILE);
                } else if (args[ix].equals("-sf") || args[ix].equals("--script-files")) {
                    ix++;
                    this.setTransformFilename(args[ix]);
                    this.setDefinitionMode(Morph.DEF_MODE_SCRIPT_FILE);
                } else if (args[ix].equals("-sl") || args[ix].equals("--script-libraries")) {
                    ix++;
                    this.setScriptLibraries(args[ix]);
                } else if (args[ix].equals("-dr") || args[ix].equals("--dry-run")) {
                    this.setDryRun(true);
                } else if (args[ix].equals("-nb") || args[ix].equals("--no-batch")) {
                    this.setNoBatch(true);
                } else if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // Exits at once, so flags after the help flag are never applied and no
                    // validation runs.
                    this.printUsage();
                    System.exit(0);
                }
            }
        } catch (Exception exc) {
            // Any exception while parsing, such as a missing value or a bad port number, ends the
            // process here with status 1.
            System.err.println("ERROR: Invalid parameters");
            this.printUsage();
            System.exit(1);
        }
    }

    /**
     * Parameter parser for Morph. Populates the object from a Properties
     * object. Supports the following property keys:
     * <ul>
     * <li>target-driver
     * <li>target-connection
     * <li>target-user
     * <li>target-password
     * <li>repository-name
     * <li>repository-username
     * <li>repository-password
     * <li>mongo-host
     * <li>mongo-port
     * <li>mongo-db
     * <li>old-type
     * <li>new-type
     * <li>where-clause
     * <li>merge-relations
     * <li>detach-lifecycle
     * <li>detach-aspects
     * <li>script-libraries
     * <li>transform-file
     * <li>script-file
     * <li>dry-run
     * <li>no-batch
     * </ul>
     * 
     * @param props
     *            : Properties object with parameters
     */
    public void parseParameters(Properties props) {
        // getProperty returns null for an absent key, so unguarded setters like this one clear any
        // earlier value. Only the settings guarded by containsKey keep what they had.
        this.setRepositoryName(props.getProperty("repository-name"));
        if (props.containsKey("repository-username")) {
            this.setRepositoryUsername(props.getProperty("repository-username"));
        }
        // Checked after repository-username, so when both keys are present the value of
        // repository-user is kept.
        if (props.containsKey("repository-user")) {
            this.setRepositoryUsername(props.getProperty("repository-user"));
        }
        this.setRepositoryPassword(props.getProperty("repository-password"));

        this.setTargetJdbcDriver(props.getProperty("target-driver"));
        this.setTargetJdbcConnection(props.getProperty("target-connection"));
        this.setTargetJdbcUsername(props.getProperty("target-user"));
        this.setTargetJdbcPassword(props.getProperty("target-password"));

        this.setMongoHost(props.getProperty("mongo-host"));
        if (props.containsKey("mongo-port")) {
            // Not caught here: a non-numeric value throws NumberFormatException to the caller.
            // That includes the call from parseParameters(String[]), where this method runs
            // outside its try.
            this.setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
        }
        this.setMongoDB(props.getProperty("mongo-db"));
        this.setMongoUsername(props.getProperty("mongo-user"));
        this.setMongoPassword(props.getProperty("mongo-password"));
        
        this.setMongoConnectionName(props.getProperty("mongo-connection-name"));
        this.setTargetConnectionName(props.getProperty("target-connection-name"));
        this.setRepositoryConnectionName(props.getProperty("repository-connection-name"));


        this.setOldType(props.getProperty("old-type"));
        this.setNewType(props.getProperty("new-type"));
        this.setWhereClause(props.getProperty("where-clause"));
        // Only the presence of the key matters, so a file with detach-lifecycle=false still turns
        // lifecycle detaching on.
        if (props.containsKey("detach-lifecycle")) {
            this.setDetachLifecycle(true);
        }

        if (props.containsKey("script-libraries")) {
            this.setScriptLibraries(props.getProperty("script-libraries"));
        }

        if (props.containsKey("detach-aspects")) {
            this.setDetachAspects(props.getProperty("detach-aspects"));
        }
        if (props.containsKey("merge-relations")) {
            this.setMergeRelations(props.getProperty("merge-relations"));
        }

        // transform-file takes precedence: script-file is read only when transform-file is absent,
        // and the mode follows whichever key was used.
        if (props.containsKey("transform-file")) {
            this.setTransformFilename(props.getProperty("transform-file"));
            this.setDefinitionMode(Morph.DEF_MODE_PROPERTIES_FILE);
        } else if (props.containsKey("script-file")) {
            this.setTransformFilename(props.getProperty("script-file"));
            this.setDefinitionMode(Morph.DEF_MODE_SCRIPT_FILE);
        }

        if (props.containsKey("dry-run")) {
            // Boolean.parseBoolean is true only for "true" in any letter case. A value such as
            // "yes" or "1" turns the dry run off.
            this.setDryRun(Boolean.parseBoolean(props.getProperty("dry-run")));
        }

        if (props.containsKey("no-batch")) {
            this.setNoBatch(Boolean.parseBoolean(props.getProperty("no-batch")));
        }

        // As with the command-line help flag, the presence of this key prints usage and ends the
        // process with status 0.
        if (props.containsKey("help")) {
            this.printUsage();
            System.exit(0);
        }
    }

    /**
     * Output text describing the usage information and parameters supported for
     * Morph
     */
    public void printUsage() {
        System.err.println("Morph Parameters:");
        System.err.println("-rn (--repository-name) <repo name>        [MANDATORY] : Name of target repository");
        System.err.println("-ru (--repository-user) <username>         [MANDATORY] : Repository username");
        System.err.println("-rp (--repository-password) <password>     [MANDATORY] : Repository password");
        System.err.println("-rcn (--repository-connection-name)        [OPTIONAL]  : Connection name with all repository credentials");
        System.err.println("-td (--target-driver) <driver class>       [MANDATORY] : Target JDBC driver to use for connection");
        System.err.println("-tc (--target-connection) <connect string> [MANDATORY] : Target JDBC connection string");
        System.err.println("-tu (--target-user) <username>             [MANDATORY] : Target JDBC username");
        System.err.println("-tp (--target-password) <password>         [MANDATORY] : Target JDBC password");
        System.err.println("-tcn (--target-connection-name)            [OPTIONAL]  : Connection name with all target credential");
        System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
        System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
        System.err.println("-mu (--mongo-user) <username>              [MANDATORY]  : Mongo DB Username");
        System.err.println("-mpw(--mongo-password) <password>          [MANDATORY]  : Mongo DB Password");
        System.err.println("-mcn (--mongo-connection-name)             [OPTIONAL]  : Connection name with all mongo credential");
        System.err.println("-ot (--old-type) <old object type>         [MANDATORY] : Old Object Typese");
        System.err.println("-nt (--new-type) <new object type>         [MANDATORY] : New Object Typese");
        System.err.println("-wh (--where-clause) <DQL where clause>    [OPTIONAL]  : Where clause to identify documents to morph");
        System.err.println("-dl (--detach-lifecycle)                   [OPTIONAL]  : Detach selected objects from their lifecycle");
        System.err.println("-da (--detach-aspects) <Aspect list>       [OPTIONAL]  : Detach selected aspects (or ALL) from the objects");
        System.err.println("-mr (--merge-relations) <Relation list>    [OPTIONAL]  : List of relation types whose metadata should be merged in");
        System.err.println("-tf (--transform-file) <Transform file>    [OPTIONAL]  : Properties file defining property transformations");
        System.err.println("-sf (--script-file) <Script file>          [OPTIONAL]  : Script file for transformation");
        System.err.println("-sl (--script-libraries)<lib1, lib2..>     [OPTIONAL]  : List of javascript library");
        System.err.println("-dr (--dry-run)                            [OPTIONAL]  : Dry-run extract/transform, no DB changes");
        System.err.println("-nb (--no-batch)                           [OPTIONAL]  : Run ingestion in no-batching mode, good for debugging issues");
        System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
    }

    /**
     * Validation for Object configuration (perhaps set through parseParameters
     * instead of through the shell)
     * 
     * @return boolean: true if sufficient data for run
     */
    public boolean validate() {
        // Checks every required setting instead of stopping at the first gap, so one call reports
        // all missing values. The where clause, transforms, merge relations and detach options are
        // all optional and are not checked.
        boolean ret = true;
        
        if(getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        
        if(getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }
        
        if(getMongoDB() == null) {
            System.err.println("Mongo DB database name must be provided!");
            ret = false;
        }
        
        if(getMongoUsername() == null) {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }
        
        if(getMongoPassword() == null) {
            System.err.println("Mongo DB Admin password must be provided!");
            ret = false;
        }
        
        if(getTargetJdbcDriver() == null) {
            System.err.println("Target JDBC driver name must be provided!");
            ret = false;
        }
        
        if(getTargetJdbcConnection() == null) {            
            System.err.println("Target JDBC connection string must be provided!");
            ret = false;
        }
        
        if(getTargetJdbcUsername() == null) {            
            System.err.println("Target JDBC username must be provided!");
            ret = false;
        }
        
        if(getTargetJdbcPassword() == null) {            
            System.err.println("Target JDBC password must be provided!");
            ret = false;
        }
        
        if(getRepositoryName() == null) {            
            System.err.println("Repository name must be provided!");
            ret = false;
        }
        
        if(getRepositoryUsername() == null) {
            System.err.println("Repository user name must be provided!");
            ret = false;
        }
        
        if(getRepositoryPassword() == null) {
            System.err.println("Repository password must be provided!");
            ret = false;
        }
        
        if(getOldType() == null) {
            System.err.println("Old Object Type must be provided!");
            ret = false;
        }
        
        if(getNewType() == null) {
            System.err.println("New Object Type must be provided!");
            ret = false;
        }
        
        return ret;

    }
    
    /**
     * Validation of the Mongo settings needed before the named connection
     * details can be looked up
     * 
     * @return boolean: true if sufficient data for init
     */
    public boolean validateUI() {
        // A subset of validate(): host, port and credentials are needed to reach the EMAUI
        // database. The working database name is left out because a named Mongo connection can
        // supply it in init().
        boolean ret = true;
        
        if(getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        
        if(getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }  
        
        if(getMongoUsername() == null) {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }
        
        if(getMongoPassword() == null) {
            System.err.println("Mongo DB Admin password must be provided!");
            ret = false;
        }
        
        return ret;

    }

    /**
     * Looks up the named Mongo, target and repository connection details in the
     * EMAUI database and applies them to this object's settings
     */
    public void init() {
    	// This client serves only the connection-name lookups and is closed in the finally block.
    	// run() opens its own client afterwards.
    	Mongo m = null;
    	try {
    		// The field is replaced by its decrypted form before it is used. The credential below
    		// is then checked against the "admin" database.
    		_mongoPassword = decryptPassword(_mongoPassword);
    		ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
            // Without a username the client connects with no credential.
            if (_mongoUsername != null) {
            	MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
            	m = new MongoClient( mServer, Arrays.asList(credential));
            } else {
            	m = new MongoClient( mServer );
            }
            // All lookups use the fixed database EMAUI, with one collection for each kind of
            // connection, matched on the field connectionName.
            DB db = m.getDB("EMAUI");
            
            if(getMongoConnectionName() != null) {
            	DBCollection col = db.getCollection("mongo_connection_details");
        		DBCursor cur = col.find(new BasicDBObject("connectionName", getMongoConnectionName()));

        		// Only the first matching document is used. When no document matches, the settings
        		// are left unchanged and nothing is reported, so validate() later catches any
        		// gaps.
        		if (cur.hasNext()) {
        			BasicDBObject connection = (BasicDBObject)cur.next();
        			// A named Mongo connection overwrites host, port, username and password
        			// outright. It fills the database name only when none was given, so an
        			// explicit -md keeps priority. The password is stored as read; run() decrypts
        			// the field again before connecting.
        			setMongoHost(connection.getString("mongoHost"));
        			// The port is stored as a string in the record. A non-numeric value throws
        			// into the catch below, which leaves the target and repository lookups undone.
        			setMongoPort(Integer.parseInt(connection.getString("mongoPort")));
        			if(getMongoDB() == null && connection.getString("mongoDb") != null) {
        				setMongoDB(connection.getString("mongoDb"));
        			}
        			setMongoUsername(connection.getString("mongoUsername"));
        			setMongoPassword(connection.getString("mongoPassword"));
        		}
        		cur.close();
            }
            
            if(getTargetConnectionName() != null) {
            	DBCollection col = db.getCollection("db_connection_details");
        		DBCursor cur = col.find(new BasicDBObject("connectionName", getTargetConnectionName()));

        		if (cur.hasNext()) {
        			BasicDBObject connection = (BasicDBObject)cur.next();
        			// Only records whose databaseConnectionType is "target" in any case are
        			// accepted; any other type ends the JVM with status 1. Each field is filled
        			// only while still null, so explicit flags override the stored values.
        			if(connection.getString("databaseConnectionType").equalsIgnoreCase("target")) {
	        			if(getTargetJdbcDriver() == null) {
	        				setTargetJdbcDriver(connection.getString("databaseDriver"));
	            		}
	        			
	        			if(getTargetJdbcConnection() == null) {
	        				setTargetJdbcConnection(connection.getString("databaseConnection"));
	            		}
	
	        			if(getTargetJdbcUsername() == null) {
	        				setTargetJdbcUsername(connection.getString("databaseUsername"));
	            		}
	
	        			if(getTargetJdbcPassword() == null) {
	        				setTargetJdbcPassword(connection.getString("databasePassword"));
	            		}
        			} else {
        				System.err.println("Connection Name provided is a source connection type. Please provide target connection.");
        				System.exit(1);
        			}
        		}
        		cur.close();
            }
            
            if(getRepositoryConnectionName() != null) {
            	DBCollection col = db.getCollection("repo_connection_details");
        		DBCursor cur = col.find(new BasicDBObject("connectionName", getRepositoryConnectionName()));

        		if (cur.hasNext()) {
        			BasicDBObject connection = (BasicDBObject)cur.next();
        			// Same rule as the target lookup: the record must be of type "target", and it
        			// fills only repository fields that are still null.
        			if(connection.getString("repoConnectionType").equalsIgnoreCase("target")) {
	        			if(getRepositoryName() == null) {
	        				setRepositoryName(connection.getString("repoName"));
	            		}
	
	        			if(getRepositoryUsername() == null) {
	        				setRepositoryUsername(connection.getString("repoUsername"));
	            		}
	
	        			if(getRepositoryPassword() == null) {
	        				setRepositoryPassword(connection.getString("repoPassword"));
	            		}
        			} else {
        				System.err.println("Connection Name provided is a source connection type. Please provide target connection.");
        				System.exit(1);
        			}
        		}
        		cur.close();
            }
    	}catch(Exception exe) {
    		exe.printStackTrace();
    	}finally {
    		if (m != null) {
    			m.close();
    		}
    	}

    	
    }

    /**
     * Run method for Morph. Start from a freshly initialized Mongo DB, extract
     * metadata for the selected objects, execute any transformations requested,
     * delete the old types, then re-ingest for the new type.
     */
    public void run() {
    	
    	// Checked before init() because the connection-name lookups need Mongo host, port and
    	// credentials.
    	if (!validateUI()) {
            this.printUsage();
            return;
        }
    	
    	// The named-connection lookup runs only when at least one connection name was supplied.
    	if ((_mongoConnectionName != null) || (_targetConnectionName != null) || (_repositoryConnectionName != null)) {
    		init();
    	}
    	
        // The full check comes after init() so that values supplied by named connections count
        // toward it.
        if (!validate()) {
            this.printUsage();
            return;
        }

        MongoClient m = null;
        Connection conn = null;
        IDfSession mainSess = null;
        try {
        	// All three passwords are decrypted in place just before connecting. The ingestion and
        	// transform parameters built below receive these decrypted values.
        	_mongoPassword = decryptPassword(_mongoPassword);
        	_targetJdbcPassword = decryptPassword(_targetJdbcPassword);
        	_repositoryPassword = decryptPassword(_repositoryPassword);
            // The client is created only when a Mongo username is set. If creating it fails, run()
            // returns before any database is touched, passing through the finally block.
            if (_mongoUsername != null) {
            	try {
            		m = MongoDBUtil.getMongoClient(_mongoHost, _mongoPort, _mongoUsername, _mongoPassword, 60000);
            	}catch(Exception exc) {
            		System.out.println("Authentication to Mongo Failed, may not be needed");
            		return;
            	}
            } 
            

            // Start time for the elapsed-time figure logged at the end.
            long start = System.currentTimeMillis();

            // Always drop any previous tables in the Mongo DB
            try {
                // Dropping the working database guarantees that the collections read later hold
                // only this run's data. A drop failure is logged as the database not existing, and
                // the run continues.
                m.dropDatabase(_mongoDB);
                lgr.info("Existing mongo database '" + _mongoDB + "' dropped");
            } catch (Exception exc) {
                lgr.info("Mongo database '" + _mongoDB + "' does not exist");
            }
            // Get the freshly created database
            DB db = m.getDB(_mongoDB);

            // Get the load table and clear out any existing records
            DBCollection loadColl = db.getCollection("load");
            // An empty query object matches every document, so this empties the load collection.
            loadColl.remove(new BasicDBObject());

            // Establish a connection to the target database
            conn = DriverManager.getConnection(_targetJdbcConnection, _targetJdbcUsername,
                    _targetJdbcPassword);
            // Auto-commit is off so the deletes below form one transaction. It is committed only
            // when the run is not a dry run, and rolled back when a delete fails or in the finally
            // block.
            conn.setAutoCommit(false);
            // Establish a connection to the repository (pre-check)
            IDfClient clt = new DfClient();
            IDfLoginInfo li = new DfLoginInfo();
            li.setUser(_repositoryUsername);
            if (_repositoryPassword != null) {
                li.setPassword(_repositoryPassword);
            }
            // The session checks that both types exist and builds the old type's hierarchy. It is
            // disconnected in the finally block.
            mainSess = clt.newSession(_repositoryName, li);

            // The factory is built only for script transforms. In property-file mode it stays null
            // and is never passed on.
            EMAFactory f = null;
            if (definitionMode == DEF_MODE_SCRIPT_FILE)
                f = new EMAFactory(m, null, getMongoDB());

            boolean bTypesExist = true;
            // Check that the specified old and new types exist in the repository
            if (mainSess.getType(_oldType) == null) {
                bTypesExist = false;
                lgr.fatal("Old Object Type '" + _oldType + "' does not exist in the repository '" + _repositoryName
                        + "!");
            }
            if (mainSess.getType(_newType) == null) {
                bTypesExist = false;
                lgr.fatal("New Object Type '" + _newType + "' does not exist in the repository '" + _repositoryName
                        + "!");
            }
            // Only once both types exist do we move onto actually
            // extracting, transforming and ingesting the data
            if (bTypesExist) {

                lgr.info("Gathering: " + _oldType + " ");

                // Extract data from the old tables and load into Mongo
                Statement stmt1 = conn.createStatement();
                // Collection names are the old type plus a suffix: for an old type my_doc, the
                // rows land in my_doc_sp and my_doc_rp. The single-value load also records entries
                // in the load collection, which the name-change transform later retypes.
                long srows = DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt1, _oldType + "_sp", getQuery(false),
                        loadColl);
                long rrows = DBtoMongoUtils.loadTableIntoMongo(db, stmt1, _oldType + "_rp", getQuery(true));
                lgr.warn("Extracted: single rows=" + srows + ", repeating rows=" + rrows);

                // Any additional tables to be loaded and merged in?
                for (String relationName : _mergeRelations) {
                    // For each relation, the rows whose parent_id belongs to a selected object are
                    // merged into the old type's collections, keyed on parent_id.
                    long relSrows = DBtoMongoUtils.mergeTableIntoMongo(db, stmt1, _oldType + "_sp",
                            getRelationQuery(relationName, false), "parent_id");
                    long relRrows = DBtoMongoUtils.mergeTableIntoMongo(db, stmt1, _oldType + "_rp",
                            getRelationQuery(relationName, true), "parent_id");
                    lgr.warn("Extracted Relation Data for " + relationName + ": single rows=" + relSrows
                            + ", repeating rows=" + relRrows + " (-1 indicates no matching table)");
                }
                stmt1.close();

                // The hierarchy runs from the old type up to dm_sysobject, which is the set of
                // tables that hold rows for these objects.
                TypeHelper oldTypeHlpr = new TypeHelper();
                oldTypeHlpr.setType(mainSess, _oldType);
                oldTypeHlpr.setBaseType(mainSess, "dm_sysobject");
                ArrayList<String> typeList = oldTypeHlpr.getAncestorTypeNames();
                lgr.debug("Type hierarchy: " + typeList);

                if (!_bDryRun) { // Only perform deletions if not a 'Dry Run'
                                 // test
                    // Delete the objects from the table(s) of the target database
                    for (int ix = typeList.size() - 1; ix >= 0; ix--) {
                        String thisType = typeList.get(ix);
                        if (!thisType.equals("dm_document")) {
                            // Errors on a _r delete are ignored, so, for example, a type with no
                            // _r table does not stop the loop.
                            try {
                                PreparedStatement delR = conn.prepareStatement(getDeleteQuery(thisType, true));
                                delR.setString(1, _oldType);
                                int delCountR = delR.executeUpdate();
                                lgr.warn("Deleted " + delCountR + " row(s) from table " + thisType + "_r");
                                delR.close();
                            } catch (Exception e) {
                            }
                        } else {
                            lgr.info("Skipping dm_document_r table as dm_document has no properties of its own!");
                        }
                        // A failed _s delete rolls back every delete made so far and rethrows to
                        // the outer catch, so nothing is ingested.
                        try {
                            PreparedStatement delS = conn.prepareStatement(getDeleteQuery(thisType, false));
                            delS.setString(1, _oldType);
                            int delCountS = delS.executeUpdate();
                            lgr.warn("Deleted " + delCountS + " row(s) from table " + thisType + "_s");
                            delS.close();
                        } catch (Exception sse) {
                            sse.printStackTrace();
                            conn.rollback();
                            throw sse;
                        }
                    }
                }

                // Execute the transform; ingestion reads the collections of the type it leaves
                String ingestType = _oldType;
                if (hasTransform()) {
                    TransformEngineParameters params = new TransformEngineParameters();
                    params.setMongoHost(getMongoHost());
                    params.setMongoPort(getMongoPort());
                    params.setMongoDB(getMongoDB());
                    params.setMongoUsername(getMongoUsername());
                    params.setMongoPassword(getMongoPassword());

                    TransformEngine teng = new TransformEngine(params);
                    ITypeTransform tm = null;
                    if (definitionMode == DEF_MODE_PROPERTIES_FILE) {
                        tm = teng.initForPropertyFileTransform(_transformFilename);
                    } else {
                        tm = teng.initForJavaScriptTransform(_transformFilename, getScriptLibraries(), f);
                    }

                    // From here, ingestion reads the collections named after the transform's new
                    // type, which the renames below put in place.
                    ingestType = tm.getNewTypeName();
                    boolean bHasRepeating = false;
                    // The repeating pass below runs only when a _rp collection exists for the
                    // transform's old type name.
                    for (String collName : db.getCollectionNames()) {
                        if (collName.equals(tm.getOldTypeName() + "_rp")) {
                            bHasRepeating = true;
                        }
                    }

                    // Reads from the collection named after this object's old type, while the
                    // output collection is named by the transform.
                    DBCollection spCollTr = db.getCollection(_oldType + "_sp");
                    DBCollection spCollNew;

                    // With a name change, rows can go straight into the new type's _sp collection.
                    // Otherwise source and destination would share one name while the source is
                    // still being read, so rows go to a temporary _spNEW collection.
                    if (tm.hasNameChange()) {
                        lgr.warn("Transforming " + _oldType + " to " + _newType);
                        spCollNew = db.getCollection(tm.getNewTypeName() + "_sp");
                    } else {
                        lgr.warn("Applying transforms to " + _newType);
                        spCollNew = db.getCollection(tm.getNewTypeName() + "_spNEW");
                    }

                    // Process the S&P rows here
                    DBCursor spCurTr = spCollTr.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);
                    lgr.info("###### Processing SP size: " + spCollTr.count() + " row(s)");

                    int spRows = 0;
                    while (spCurTr.hasNext()) {
                        spRows++;
                        DBObject spDboTr = spCurTr.next();
                        lgr.debug("### Processing row (SP): " + spDboTr.get("r_object_id"));
                        // The transform edits the document in place. false marks it as a
                        // single-value row.
                        tm.applyTypeTransform(db, spDboTr, false);
                        if (spDboTr.containsField("r_object_type") && tm.hasNameChange())
                            spDboTr.put("r_object_type", tm.getNewTypeName());

                        // Dropping _id makes the insert create a fresh document with a new id
                        // instead of clashing with the source document.
                        spDboTr.removeField("_id");
                        spCollNew.insert(spDboTr);
                        lgr.debug("### Completed row (SP): " + spDboTr.get("r_object_id"));
                    }
                    lgr.info("###### Completed SP with " + spRows + " row(s)");
                    spCurTr.close();

                    // Without a name change, the original collection is moved aside to _sp.ORIG
                    // first so that its name is free for _spNEW. With a name change, the old
                    // collection is kept as _sp.ORIG, and the load entries are retyped so that
                    // they point at the new name.
                    if (!tm.hasNameChange()) {
                        // replace the original collection with the transformed one
                        lgr.info("Renaming SP collections");
                        db.getCollection(tm.getNewTypeName() + "_sp").rename(tm.getNewTypeName() + "_sp.ORIG");
                        db.getCollection(tm.getNewTypeName() + "_spNEW").rename(tm.getNewTypeName() + "_sp");
                    } else {
                        // rename the load.type value
                        lgr.info("Renaming SP collections");
                        db.getCollection(tm.getOldTypeName() + "_sp").rename(tm.getOldTypeName() + "_sp.ORIG");

                        lgr.info("Updating load collection 'type'");
                        // Update with upsert false and multi true: every load document whose type
                        // is the old name gets the new name, and no document is created.
                        BasicDBObject updQry = new BasicDBObject("type", tm.getOldTypeName());
                        BasicDBObject updSet = new BasicDBObject("$set", new BasicDBObject("type", tm.getNewTypeName()));
                        // need to update all of them
                        db.getCollection("load").update(updQry, updSet, false, true);
                    }

                    if (bHasRepeating) {
                        DBCollection rpCollTr = db.getCollection(tm.getOldTypeName() + "_rp");
                        DBCollection rpCollNew;
                        // Same output choice as for single-value rows: write directly when the
                        // name changes, otherwise write to a temporary _rpNEW collection.
                        if (tm.hasNameChange()) {
                            rpCollNew = db.getCollection(tm.getNewTypeName() + "_rp");
                        } else {
                            rpCollNew = db.getCollection(tm.getNewTypeName() + "_rpNEW");
                        }

                        // Process the repeating rows here
                        DBCursor rpCurTr = rpCollTr.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);
                        lgr.info("###### Processing RP size: " + rpCollTr.count() + " row(s)");

                        int rpRows = 0;
                        while (rpCurTr.hasNext()) {
                            rpRows++;
                            DBObject rpDboTr = rpCurTr.next();
                            lgr.debug("### Processing row (RP): " + rpDboTr.get("r_object_id") + "/"
                                    + rpDboTr.get("i_position"));
                            // true marks the row as repeating, so the transform can treat
                            // repeating values differently.
                            tm.applyTypeTransform(db, rpDboTr, true);
                            rpDboTr.removeField("_id");

                            // With _id removed, save inserts each row as a new document.
                            rpCollNew.save(rpDboTr);
                            lgr.debug("### Completed row (RP): " + rpDboTr.get("r_object_id"));
                        }
                        lgr.info("###### Completed RP with " + rpRows + " row(s)");
                        rpCurTr.close();

                        // No 'load' entry exists for RP, so only the collections
                        // are renamed
                        if (tm.hasNameChange()) {
                            lgr.info("Renaming RP collections");
                            db.getCollection(tm.getOldTypeName() + "_rp").rename(tm.getOldTypeName() + "_rp.ORIG");
                        } else {
                            lgr.info("Renaming RP collections");
                            db.getCollection(tm.getNewTypeName() + "_rp").rename(tm.getNewTypeName() + "_rp.ORIG");
                            db.getCollection(tm.getNewTypeName() + "_rpNEW").rename(tm.getNewTypeName() + "_rp");
                        }

                    }
                }

                // Settles the deletes before ingestion. On a dry run the rollback restores every
                // deleted row, so the target tables are left untouched.
                if (!_bDryRun) {
                    // Commit the changes to the target database
                    conn.commit();
                } else {
                    conn.rollback();
                }

                // Retrieve the new i_type and define the ingestion engine
                // parameters
                Statement stmt2 = conn.createStatement();
                // i_type of the new type is attached to every single-value row. It stays "0" when
                // dm_type_s has no row with the new type's name.
                ResultSet rs2 = stmt2.executeQuery("SELECT i_type FROM dm_type_s WHERE name = '" + _newType + "'");
                String i_type = "0";
                if (rs2.next()) {
                    i_type = rs2.getString("i_type");
                }
                rs2.close();
                stmt2.close();

                // The ingestion engine gets its own repository and JDBC settings, the decrypted
                // passwords included, instead of this connection or session.
                EngineParameters params = new EngineParameters();
                params.setDctmDomain(null);
                params.setDctmPassword(_repositoryPassword);
                params.setDctmUserName(_repositoryUsername);
                params.setDocbaseName(_repositoryName);

                params.setJdbcConnStr(_targetJdbcConnection);
                params.setJdbcDriver(_targetJdbcDriver);
                params.setJdbcPassword(_targetJdbcPassword);
                params.setJdbcUserName(_targetJdbcUsername);

                params.setTablePrefix("");
                params.setMode(3);
                params.setNoBatch(_bNoBatch);

                // Request ingestion now that all details are known
                IngestionEngine ieng = new IngestionEngine(params);

                // Extract the S&P rows from the Mongo DB
                DBCollection spColl = db.getCollection(ingestType + "_sp");
                lgr.warn("Ingesting " + _newType);
                DBCursor spCur = spColl.find();
                ArrayList<Map<String, String>> payload = new ArrayList<Map<String, String>>();
                long sins = 0;
                int taskCount = 0;
                int payloadSize = 1000;
                while (spCur.hasNext()) {
                    sins++;
                    DBObject spDbo = spCur.next();
                    Map<String, String> thisRow = spDbo.toMap();

                    // Add the new type and i_type
                    thisRow.put("newObjectType", _newType);
                    thisRow.put("newObjectTypeNumber", i_type);
                    // On a dry run the id's first character is replaced by "X", so
                    // "0900000180001234" is ingested as "X900000180001234".
                    if (isDryRun()) {
                        thisRow.put("r_object_id", "X" + thisRow.get("r_object_id").substring(1));
                    }

                    payload.add(thisRow);
                    if (payload.size() >= payloadSize) {
                        ieng.ingest(_newType, payload, false, null);
                        taskCount++;
                        LogManager.getLogger(this.getClass()).info("Submitted task# " + taskCount, null, null);
                        payload = new ArrayList<Map<String, String>>();
                    }
                }

                // Flush the remaining payload
                if (payload.size() > 0) {
                    taskCount++;
                    ieng.ingest(_newType, payload, false, null);
                    // The payload is emptied so that the repeating pass starts a fresh batch.
                    payload = new ArrayList<Map<String, String>>();
                }
                spCur.close();

                // Extract the Repeating rows from the Mongo DB, if they exist
                DBCollection rpColl = db.getCollection(ingestType + "_rp");
                DBCursor rpCur = rpColl.find();
                long rins = 0;
                while (rpCur.hasNext()) {
                    rins++;
                    DBObject rpDbo = rpCur.next();
                    payload.add(rpDbo.toMap());
                    if (payload.size() >= payloadSize) {
                        // Repeating rows use the same batch size, and true marks them as
                        // repeating.
                        ieng.ingest(_newType, payload, true, null);
                        taskCount++;
                        LogManager.getLogger(this.getClass()).info("Submitted task# " + taskCount, null, null);
                        payload = new ArrayList<Map<String, String>>();
                    }
                }

                // Flush the remaining payload
                if (payload.size() > 0) {
                    taskCount++;
                    ieng.ingest(_newType, payload, true, null);
                }
                rpCur.close();

                // Commit changes to the repository
                if (!this.isDryRun())
                    ieng.commit();

                // Detach lifecycle will be done after the ingestion successful
                // (if requested)
                if (this.isDetachLifecycle()) {
                    // Both detach steps run after ingestion because their WHERE clauses select
                    // objects by the new type name.
                    detachLifecycle(conn);
                }

                // Detach aspects (if requested)
                if (getDetachAspectsCount() > 0) {
                    detachAspects(conn);
                }

                // Close the target database connection
                conn.close();
                lgr.warn("Ingested: single rows=" + sins + ", repeating rows=" + rins);
                long end = System.currentTimeMillis();
                lgr.warn("Final complete: " + (end - start) + "ms");

            } else {
                lgr.warn("Old or new type does not exist: nothing extracted, deleted or ingested!");
            }
            long end = System.currentTimeMillis();
            lgr.warn("Final complete: " + (end - start) + "ms");
        } catch (Exception e) {
            // Any failure, including the rethrown delete error, is printed and run() returns.
            // Resources are still released in the finally block.
            e.printStackTrace();
        } finally {
            if (mainSess != null) {
                try {
                    mainSess.disconnect();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            // On an error path the connection is still open, so whatever it has not committed is
            // rolled back before closing.
            if (conn != null) {
                try {
                    if (!conn.isClosed())
                        conn.rollback();
                    conn.close();
                } catch (SQLException sqe) {
                    sqe.printStackTrace();
                }
            }
            if (m != null) {
                m.close();
            }
        }

    }

    /**
     * Detach the requested aspect property values from the chosen objects
     * 
     * @param conn
     *            : the active DB connection
     */
    private void detachAspects(Connection conn) {
        // Builds and runs one UPDATE per requested aspect, and commits or rolls back each one on
        // its own. An SQLException ends the loop, so aspects after the failing one are left
        // attached.
        try {
            Statement stmt = conn.createStatement();
            for (String thisAspect : _detachAspects) {
                StringBuffer sql = new StringBuffer("UPDATE dm_sysobject_r SET r_aspect_name = NULL WHERE ");
                // For ALL, every non-null aspect name on the selected objects is cleared.
                // Otherwise only rows holding exactly that aspect name are cleared.
                if ((thisAspect.equals(Morph.ALL_ASPECTS))) {
                    sql.append("r_aspect_name IS NOT NULL AND ");
                } else {
                    sql.append("r_aspect_name = '" + thisAspect + "' AND ");
                }
                sql.append("r_object_id IN (SELECT r_object_id FROM dm_sysobject_s WHERE ");
                // Objects now carry the new type, so the where clause is adjusted. Without a
                // clause, the new type alone selects objects. replaceAll treats the old type name
                // as a regular expression: with old_doc and new_doc, "r_object_type = 'old_doc'"
                // becomes "r_object_type = 'new_doc'".
                if (_whereClause == null) {
                    sql.append("r_object_type = '" + _newType + "')");
                } else if (_whereClause.indexOf(_oldType) > -1) {
                    sql.append(_whereClause.replaceAll(_oldType, _newType)).append(")");
                } else {
                    sql.append(_whereClause).append(")");
                }
                lgr.debug("SQL to remove aspect(s): " + sql.toString());
                int r = stmt.executeUpdate(sql.toString());
                lgr.warn("Aspect '" + thisAspect + "' detached from " + r + " object(s)");
                if (!this.isDryRun()) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            }
        } catch (SQLException sqe) {
            sqe.printStackTrace();
            lgr.fatal(sqe.getMessage());
        }
    }

    /**
     * Detach objects from their life cycle by clearing the policy id and
     * current state
     * 
     * @param conn
     *            : the active DB connection
     */
    private void detachLifecycle(Connection conn) {
        // Runs a single UPDATE on dm_sysobject_s that overwrites r_policy_id with the literal
        // below and sets r_current_state to 0. Objects are chosen the same way as in
        // detachAspects(), and the change is committed or rolled back by the dry-run flag.
        try {
            Statement stmt = conn.createStatement();
            StringBuffer sql = new StringBuffer(
                    "UPDATE dm_sysobject_s SET r_policy_id = '0000000000000000', r_current_state = 0 WHERE ");
            if (_whereClause == null) {
                sql.append("r_object_type = '" + _newType + "'");
            } else if (_whereClause.indexOf(_oldType) > -1) {
                sql.append(_whereClause.replaceAll(_oldType, _newType));
            } else {
                sql.append(_whereClause);
            }
            int r = stmt.executeUpdate(sql.toString());
            lgr.warn("Lifecycle detached from " + r + " object(s)");
            if (!this.isDryRun()) {
                conn.commit();
            } else {
                conn.rollback();
            }
        } catch (SQLException sqe) {
            sqe.printStackTrace();
            lgr.fatal(sqe.getMessage());
        }
    }

    /**
     * Generate the SQL query to extract the required data from the target
     * database. Whether the repeating or single-value tables are requested,
     * a WHERE clause is added if one was provided by the user.
     * 
     * @param bRepeating
     *            : True indicates a repeating table, else false
     * @return String: the SQL query
     */
    private String getQuery(boolean bRepeating) {
        // For an old type my_doc and the clause a = 1, the single-value query is "SELECT * FROM
        // my_doc_sp WHERE a = 1". The repeating query is "SELECT * FROM my_doc_rp WHERE
        // r_object_id IN (SELECT r_object_id FROM my_doc_sp WHERE a = 1)", so the clause is always
        // evaluated against the _sp table.
        StringBuffer sb = new StringBuffer("SELECT * FROM " + _oldType);
        if (bRepeating) {
            if (_whereClause == null) {
                sb.append("_rp");
            } else {
                sb.append("_rp WHERE r_object_id IN (SELECT r_object_id FROM " + _oldType + "_sp WHERE " + _whereClause
                        + ")");
            }
        } else {
            sb.append("_sp");
            if (_whereClause != null) {
                sb.append(" WHERE " + _whereClause);
            }
        }
        return (sb.toString());
    }

    /**
     * Generate the SQL query to extract the required data from the target
     * database, in the case where related records are needed. The table to
     * query must be named, all other aspects of the query are as per
     * getQuery().
     * 
     * @param relationName
     *            : The table name to query
     * @param bRepeating
     *            : True indicates a repeating table, else false
     * @return String: the SQL query
     */
    private String getRelationQuery(String relationName, boolean bRepeating) {
        // Relation rows are tied to objects through parent_id. Even without a where clause, each
        // query is limited to the parents found in the old type's _sp table. For relation rel with
        // no clause, the single-value query is "SELECT * FROM rel_sp WHERE parent_id IN (SELECT
        // r_object_id FROM my_doc_sp)".
        StringBuffer sb = new StringBuffer("SELECT * FROM " + relationName);
        if (bRepeating) {
            if (_whereClause == null) {
                sb.append("_rp WHERE parent_id IN (SELECT r_object_id FROM " + _oldType + "_sp)");
            } else {
                sb.append("_rp WHERE parent_id IN (SELECT r_object_id FROM " + _oldType + "_sp WHERE " + _whereClause
                        + ")");
            }
        } else {
            if (_whereClause == null) {
                sb.append("_sp WHERE parent_id IN (SELECT r_object_id FROM " + _oldType + "_sp)");
            } else {
                sb.append("_sp WHERE parent_id IN (SELECT r_object_id FROM " + _oldType + "_sp WHERE " + _whereClause
                        + ")");
            }
        }
        lgr.debug("Relation Query: " + sb.toString());
        return (sb.toString());
    }

    /**
     * Generate the SQL query that will delete rows from a particular table in
     * the target database. Depending whether the 'repeating' or
     * single/primary table is required, the query will have a subtle difference
     * in the suffix applied to the table name.
     * 
     * @param tableName
     *            : name of the Type table to be cleared
     * @param bRepeating
     *            : True indicates a repeating table, else false
     * @return String : the SQL query to execute
     */
    private String getDeleteQuery(String tableName, boolean bRepeating) {
        // The type name is left as a ? placeholder that run() binds to the old type. For table
        // dm_sysobject with the clause a = 1, repeating gives "DELETE FROM dm_sysobject_r WHERE
        // r_object_id IN (SELECT r_object_id FROM dm_sysobject_s WHERE r_object_type = ? AND (a =
        // 1))". The parentheses keep an OR inside the clause from escaping the type condition.
        StringBuffer sb = new StringBuffer("DELETE FROM " + tableName);
        // Only the old type's objects (those matching the where clause, if given) are deleted
        String oldTypeObjects = "SELECT r_object_id FROM dm_sysobject_s WHERE r_object_type = ?"
                + (_whereClause == null ? "" : " AND (" + _whereClause + ")");
        sb.append(bRepeating ? "_r" : "_s");
        sb.append(" WHERE r_object_id IN (" + oldTypeObjects + ")");
        lgr.debug("sql=" + sb.toString());
        return (sb.toString());
    }

    public String getMongoHost() {
        return _mongoHost;
    }

    public void setMongoHost(String _mongoHost) {
        this._mongoHost = _mongoHost;
    }

    /**
     * Returns -1 while no port has been set.
     */
    public int getMongoPort() {
        return _mongoPort;
    }

    public void setMongoPort(int _mongoPort) {
        this._mongoPort = _mongoPort;
    }

    public String getMongoDB() {
        return _mongoDB;
    }

    public void setMongoDB(String _mongoDB) {
        this._mongoDB = _mongoDB;
    }

    public String getMongoUsername() {
        return _mongoUsername;
    }

    public void setMongoUsername(String mongoUsername) {
        this._mongoUsername = mongoUsername;
    }

    public String getMongoPassword() {
        return _mongoPassword;
    }

    public void setMongoPassword(String mongoPassword) {
        this._mongoPassword = mongoPassword;
    }

    public String getTargetJdbcDriver() {
        return _targetJdbcDriver;
    }

    public void setTargetJdbcDriver(String _sourceJdbcDriver) {
        this._targetJdbcDriver = _sourceJdbcDriver;
    }

    public String getTargetJdbcConnection() {
        return _targetJdbcConnection;
    }

    public void setTargetJdbcConnection(String _sourceJdbcConnection) {
        this._targetJdbcConnection = _sourceJdbcConnection;
    }

    public String getTargetJdbcUsername() {
        return _targetJdbcUsername;
    }

    public void setTargetJdbcUsername(String _sourceJdbcUsername) {
        this._targetJdbcUsername = _sourceJdbcUsername;
    }

    public String getTargetJdbcPassword() {
        return _targetJdbcPassword;
    }

    public void setTargetJdbcPassword(String _sourceJdbcPassword) {
        this._targetJdbcPassword = _sourceJdbcPassword;
    }

    public String getRepositoryName() {
        return _repositoryName;
    }

    public void setRepositoryName(String _repositoryName) {
        this._repositoryName = _repositoryName;
    }

    public String getRepositoryUsername() {
		return _repositoryUsername;
	}

	public void setRepositoryUsername(String _repositoryUsername) {
		this._repositoryUsername = _repositoryUsername;
	}

	public String getRepositoryPassword() {
        return _repositoryPassword;
    }

    public void setRepositoryPassword(String _repositoryPassword) {
        this._repositoryPassword = _repositoryPassword;
    }
    
    public String getMongoConnectionName() {
		return _mongoConnectionName;
	}

	public void setMongoConnectionName(String _mongoConnectionName) {
		this._mongoConnectionName = _mongoConnectionName;
	}

	public String getTargetConnectionName() {
		return _targetConnectionName;
	}

	public void setTargetConnectionName(String _targetConnectionName) {
		this._targetConnectionName = _targetConnectionName;
	}

	public String getRepositoryConnectionName() {
		return _repositoryConnectionName;
	}

	public void setRepositoryConnectionName(String _repositoryConnectionName) {
		this._repositoryConnectionName = _repositoryConnectionName;
	}

	public String getOldType() {
        return _oldType;
    }

    public void setOldType(String _oldType) {
        this._oldType = _oldType;
    }

    public String getNewType() {
        return _newType;
    }

    public void setNewType(String _newType) {
        this._newType = _newType;
    }

    public String getWhereClause() {
        return _whereClause;
    }

    public void setWhereClause(String _whereClause) {
        this._whereClause = _whereClause;
    }

    public boolean isSingle2Repeating() {
        return _bSingle2Repeating;
    }

    public void setSingle2Repeating(boolean _bSingle2Repeating) {
        this._bSingle2Repeating = _bSingle2Repeating;
    }

    public boolean isRepeating2Single() {
        return _bRepeating2Single;
    }

    public void setRepeating2Single(boolean _bRepeating2Single) {
        this._bRepeating2Single = _bRepeating2Single;
    }

    public boolean isDetachLifecycle() {
        return _detachLifecycle;
    }

    public void setDetachLifecycle(boolean _detachLifecycle) {
        this._detachLifecycle = _detachLifecycle;
    }

    /**
     * Returns the internal array itself, so changes made by the caller affect later runs.
     */
    public String[] getMergeRelations() {
        return _mergeRelations;
    }

    public int getMergeRelationCount() {
        return _mergeRelations.length;
    }

    public String getMergeRelationAt(int i) {
        return _mergeRelations[i];
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b", and the second relation
     * name keeps its leading space.
     */
    public void setMergeRelations(String mergeList) {
        this._mergeRelations = mergeList.split(",");
    }

    public void setMergeRelations(String[] _mergeRelations) {
        this._mergeRelations = _mergeRelations;
    }

    /**
     * Returns the internal array itself. run() calls detachAspects() only when it is non-empty.
     */
    public String[] getDetachAspects() {
        return _detachAspects;
    }

    public int getDetachAspectsCount() {
        return _detachAspects.length;
    }

    public String getDetachAspectsAt(int i) {
        return _detachAspects[i];
    }

    /**
     * Splits on commas without trimming. The ALL sentinel matches only when an entry is exactly
     * "ALL", with no surrounding spaces.
     */
    public void setDetachAspects(String aspectList) {
        this._detachAspects = aspectList.split(",");
    }

    public void setDetachAspects(String[] _detachAspects) {
        this._detachAspects = _detachAspects;
    }

    public String getTransformFilename() {
        return _transformFilename;
    }

    public void setTransformFilename(String _transformFilename) {
        this._transformFilename = _transformFilename;
    }

    /**
     * Only the filename decides whether a transform runs. definitionMode merely selects which
     * transform engine initialiser is used.
     */
    public boolean hasTransform() {
        return (_transformFilename != null);
    }

    public int getDefinitionMode() {
        return definitionMode;
    }

    public void setDefinitionMode(int definitionMode) {
        this.definitionMode = definitionMode;
    }

    /**
     * Comma-split without trimming, like the other list setters.
     */
    public void setScriptLibraries(String libs) {
        this._scriptLibraries = libs.split(",");
    }

    public void setScriptLibraries(String[] libs) {
        this._scriptLibraries = libs;
    }

    public String[] getScriptLibraries() {
        return _scriptLibraries;
    }

    public boolean isDryRun() {
        return _bDryRun;
    }

    public void setDryRun(boolean bDryRun) {
        this._bDryRun = bDryRun;
    }

    public boolean isNoBatch() {
        return _bNoBatch;
    }

    public void setNoBatch(boolean bNoBatch) {
        this._bNoBatch = bNoBatch;
    }
    
    /**
     * Method to decrypt EMA password
     */
    public String decryptPassword(String pass) {
    	// Delegates to EncryptionUtils. init() and run() use it to replace stored passwords with
    	// their decrypted form before connecting.
    	return EncryptionUtils.decryptPassword(pass);
    }

}
