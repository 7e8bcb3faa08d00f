/*
 * Merges each document of one MongoDB collection with its matching document from a second
 * collection, then writes the result back over the first collection. Settings come first from a
 * properties file named by a system property, and command-line flags then override them. The
 * constructor parses settings and run() uses them. run() validates the settings, connects, and
 * walks pipe-separated lists of collection pairs and key pairs by a shared index. For each pair it
 * may first rename fields in the second collection from a mapping config, then runs a $lookup,
 * $replaceRoot, $project, $out aggregation.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;
import com.weldero.monorail.api.attributes.SimpleFieldMappingSet;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds connection and merge settings as mutable fields that are filled by parsing and read by
 * validate() and run(), so an instance must be parsed before it is run.
 */
public class CollectionMerge {
    private static final Logger lgr = LogManager.getLogger(CollectionMerge.class);

    /**
     * Name of the JVM system property (given as -Doptions.default=path) whose value is a
     * properties file read before any command-line flag.
     */
    public static final String OPT_DEFAULTS = "options.default";
    
    //Mongo DB parameters
    private String mongoHost;
    /**
     * -1 marks the port as unset, and validate() reports it as missing while it still holds this
     * value.
     */
    private int mongoPort = -1;
    private String mongoDB;
    private String mongoUsername;
    private String mongoPassword;
    
    /**
     * These six values are pipe-separated lists: entry i of the first names pairs with entry i of
     * the second names, and with entry i of each key list.
     */
    private String firstCollectionKeys;
    private String secondCollectionKeys;
    private String firstCollectionName;
    private String secondCollectionName;
    private String renameFilePath;
    private String renameCollections;
    
    String mongoConnectionName = null;

    /**
     * Parsing happens here, so construction can end the JVM through System.exit on help or bad
     * flags.
     */
    public CollectionMerge(String[] args) {
        this.parseParameters(args);
    }

    public static void main(String[] args) {
        CollectionMerge mer = new CollectionMerge(args);
        mer.run();
    }

    /**
     * Loads the defaults file through the Properties overload, then applies flags left to right,
     * so a flag given twice keeps its last value. Tokens that match no flag are skipped without
     * error. Example: "-mp 27017 -md sales" sets port 27017 and database sales.
     */
    public void parseParameters(String[] args) {
        // Read properties from file first
        String propsFile = System.getProperty(OPT_DEFAULTS);
        // Without the system property only the command-line flags are used.
        if (propsFile != null) {
            parseParameters(PropertyUtility.readFromFile(propsFile));
        }

        // Override properties with command line
        try {
            // Each matched flag consumes the next token with ++ix, so that value is not read again
            // as a flag. A flag given last, with no value after it, throws
            // ArrayIndexOutOfBoundsException, which the catch below handles.
            for (int ix = 0; ix < args.length; ix++) {
            	if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
                    this.setMongoHost(args[++ix]);
                } else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
                    this.setMongoPort(Integer.parseInt(args[++ix]));
                } else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
                    this.setMongoDB(args[++ix]);
                } else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
                    this.setMongoUsername(args[++ix]);
                } else if (args[ix].equals("-mpw") || args[ix].equals("-mpa") || args[ix].equals("--mongo-password")) {
                    this.setMongoPassword(args[++ix]);
                } else if (args[ix].equals("-fck") || args[ix].equals("--first-collection-keys")) {
                    this.setFirstCollectionKeys(args[++ix]);
                } else if (args[ix].equals("-sck") || args[ix].equals("--second-collection-keys")) {
                    this.setSecondCollectionKeys(args[++ix]);
                } else if (args[ix].equals("-fcn") || args[ix].equals("--first-collection-names")) {
                    this.setFirstCollectionName(args[++ix]);
                } else if (args[ix].equals("-scn") || args[ix].equals("--second-collection-names")) {
                    this.setSecondCollectionName(args[++ix]);
                } else if (args[ix].equals("-rfp") || args[ix].equals("--rename-file-path")) {
                    this.setRenameFilePath(args[++ix]);
                } else if (args[ix].equals("-rc") || args[ix].equals("--rename-collections")) {
                    this.setRenameCollections(args[++ix]);
                } else if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // Help exits with status 0 at once, so flags after it are never applied.
                    this.printUsage();
                    System.exit(0);
                }
            }
        } catch (Exception exc) {
            // A non-numeric port or a flag with no value ends up here. Usage is printed and the
            // process exits, so run() does not go on with whatever was set.
            System.err.println("ERROR: Invalid parameters");
            this.printUsage();
            System.exit(1);
        }
    }

    /**
     * Each string setter is called whether or not its key exists, so an absent key sets that field
     * to null. The port is only set when its key is present, which leaves -1 otherwise. A
     * non-numeric mongo-port throws NumberFormatException to the caller, because this overload has
     * no catch of its own.
     */
    public void parseParameters(Properties props) {
        this.setMongoHost(props.getProperty("mongo-host"));
        if (props.containsKey("mongo-port")) {
            this.setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
        }
        this.setMongoDB(props.getProperty("mongo-db"));
        this.setMongoUsername(props.getProperty("mongo-user"));
        this.setMongoPassword(props.getProperty("mongo-password"));
        this.setFirstCollectionKeys(props.getProperty("first-collection-keys"));
        this.setSecondCollectionKeys(props.getProperty("second-collection-keys"));
        this.setFirstCollectionName(props.getProperty("first-collection-names"));
        this.setSecondCollectionName(props.getProperty("second-collection-names"));
        this.setRenameFilePath(props.getProperty("rename-file-path"));
        this.setRenameCollections(props.getProperty("rename-collections"));

        // Only the presence of the help key matters, not its value.
        if (props.containsKey("help")){
            printUsage();
            System.exit(0);
        }
    }

    /**
     * Usage goes to standard error, the same stream as the validation messages.
     */
    public void printUsage() {
        System.err.println("Collection Merger Parameters:");
        System.err.println("-mh  (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp  (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
        System.err.println("-md  (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
        System.err.println("-mu  (--mongo-user)                         [MANDATORY] : Mongo DB username");
        System.err.println("-mpw (--mongo-password)                     [MANDATORY] : Mongo DB password");
        System.err.println("-fck (--first-collection-keys)              [MANDATORY] : Keys to compare from first collection, multiple keys should be separated by |");
        System.err.println("-sck (--second-collection-keys)             [MANDATORY] : Keys to compare from second collection, multiple keys should be separated by |");
        System.err.println("-fcn (--first-collection-names)             [MANDATORY] : Names of collection to merge data in, multiple values should be separated by |");
        System.err.println("-scn (--second-collection-names)            [MANDATORY] : Names of second collection, multiple values should be separated by |");
        System.err.println("-rfp (--rename-file-path)                   [OPTIONAL]  : Config file containing all the rename fields");
        System.err.println("-rc  (--rename-collections)                 [OPTIONAL]  : Names of collections to rename attributes, multiple values should be separated by |");
        System.err.println("-h   (--help)                               [OPTIONAL]  : Show this text");
    }

    /**
     * Checks every mandatory setting instead of stopping at the first gap, so one run reports all
     * missing values, and returns false if any one is absent. The rename file and rename
     * collections are optional and are not checked.
     */
    public boolean validate() {
        boolean ret = true;

        if (this.getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }

        if (this.getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }

        if (this.getMongoDB() == null) {
            System.err.println("Mongo DB database name must be provided!");
            ret = false;
        }

        if (this.getMongoUsername() == null) {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }

        if (this.getMongoPassword() == null) {
            System.err.println("Mongo DB Admin password must be provided!");
            ret = false;
        }

        if (this.getFirstCollectionKeys() == null) {
            System.err.println("First collection keys must be provided");
            ret = false;
        }

        if (this.getSecondCollectionKeys() == null) {
            System.err.println("Second collection keys must be provided");
            ret = false;
        }

        if (this.getFirstCollectionName() == null) {
            System.err.println("First collection names must be provided");
            ret = false;
        }

        if (this.getSecondCollectionName() == null) {
            System.err.println("Second collection names must be provided");
            ret = false;
        }
        return ret;
    }

    /**
     * Nothing connects unless validate() passes. Each collection pair is merged in list order, and
     * pairs already merged stay written if a later step fails.
     */
    public void run() {
        if (!this.validate()) {
            this.printUsage();
            return;
        }

        // Declared outside the try so the finally block can close the client on every exit path,
        // including the early returns below.
        Mongo m = null;
        try {
        	
        	long startTime = System.currentTimeMillis();

            lgr.info("Establishing mongo connection");
            // The port was checked by validate() to be set, so it is no longer -1 here.
            ServerAddress mServer = new ServerAddress(mongoHost, mongoPort);

            // create mongo client and database
            if (mongoUsername != null) {
                // The credential is checked against the "admin" database rather than the database
                // named by mongoDB.
                MongoCredential credential = MongoCredential.createCredential(mongoUsername, "admin",
                        mongoPassword.toCharArray());
                m = new MongoClient(mServer, Arrays.<MongoCredential>asList(credential));
            } else {
                // connecting to mongo without authentication
                m = new MongoClient(mServer);
            }

            // All collection lookups below go through this one database handle.
            DB db = m.getDB(mongoDB);
            
            //Read the property file if provided
            Properties props = null;
            // The rename mappings are loaded once and reused for every collection pair.
            if(this.getRenameFilePath() != null)
            	props =  PropertyUtility.readFromFile(this.getRenameFilePath());
            else
                lgr.info("No rename Property file provided");
            
            //creating 2 arrays storing the names of all the collections to be merged(firstCollection in one and secondCollection in other)
            String firstCollections[] = this.getFirstCollectionName().split("\\|");
            // The split pattern escapes | because a bare | is regex alternation. For example
            // "orders|items" becomes ["orders", "items"]. String.split drops trailing empty
            // entries, so "a|b|" yields two names.
            String secondCollections[] = this.getSecondCollectionName().split("\\|");

            //arrays should be of same length for both collections
            if(firstCollections.length != secondCollections.length){
                // A count mismatch stops the run before any collection is changed, and the finally
                // block still closes the client.
                System.err.println("Number of collections provided are not same in first-collection-name and second-collection-name");
                lgr.fatal("Number of collections provided are not same in first-collection-name and second-collection-name");
                return;
            }

            //creating 2 string arrays storing the name of attributes present in the firstCollections/secondCollections which will be compared while merging the two collections
            String firstCollKeys[] = this.getFirstCollectionKeys().split("\\|");
            String secondCollKeys[] = this.getSecondCollectionKeys().split("\\|");

            //array length has to be same
            if(firstCollKeys.length != secondCollKeys.length){
                System.err.println("Number of keys provided are not same in first-collection-keys and second-collection-keys");
                lgr.fatal("Number of keys provided are not same in first-collection-keys and second-collection-keys");
                return;
            }

            // collection names for which rename will be done before merge
            HashSet<String> renameCollection = new HashSet<>();
            
            // Renaming needs both a rename file and a rename-collections list. Entries are matched
            // by exact name against the second collection of each pair.
            if(props != null && this.getRenameCollections() != null)
            	renameCollection = new HashSet<>(Arrays.asList(this.getRenameCollections().split("\\|")));
            
            //int to keep the index of collection in firstCollections, secondCollections , firstCollKeys and secondCollKeys for which merge is running
            int count = 0;
            
            //for loop to run the collection merge
            for (String firstCollection: firstCollections){
                // The pipeline runs on the first collection, and $out also writes its results back
                // there.
                DBCollection firstColl = db.getCollection(firstCollection);
                
                //check if particular collection is present is the set needed for renamining; If not present no need to do any rename operation
                if(props != null && renameCollection.contains(secondCollections[count]))
                {
                	//remapping of fields
                    lgr.info("Renaming fields in collection: " + secondCollections[count]);
        			// The mapping set is built from the loaded properties together with the
        			// collection name, and its result is written straight to that collection.
        			SimpleFieldMappingSet sms = new SimpleFieldMappingSet(props,secondCollections[count]);
        			WriteResult wr = sms.applyToCollection(db.getCollection(secondCollections[count]));
        			
        			// A null result is taken as a broken mapping config, and only this pair is
        			// skipped. The count is incremented before continue so the next pair reads the
        			// right keys and names.
        			if(wr == null)
        			{
        				lgr.warn("Problem in rename mapping config, not running merge for colelctions: "+ firstCollection +" and "+ secondCollections[count] );
        				count++;
        				continue;
        			}
                	// getN is the document count reported by the WriteResult of the rename.
                	lgr.info("No. of Documents renamed: " + wr.getN());
                }
                
            	//merge function across the collection
                String firstKey = firstCollKeys[count];
                String secondKey = secondCollKeys[count];
            	
            	//mongo query to run the "$lookup" aggregation for merge
                //1. lookup to get the matching records for each line item from the second collection
                BasicDBObject lookup = new BasicDBObject("$lookup",
                		new BasicDBObject("from", secondCollections[count])
                			.append("localField", firstKey)
                			.append("foreignField", secondKey)
                			.append("as", "look_coll"));
        		
                //2. array creation for B.S.O.N. structure for replace statement
                ArrayList<Object> arrayElemAt = new ArrayList<Object>();
                // $arrayElemAt with index 0 keeps only the first match, so any further matches are
                // dropped. With no match it yields nothing, which $mergeObjects ignores, so the
                // original document passes through unchanged.
                arrayElemAt.add("$look_coll");
                arrayElemAt.add(0);
                ArrayList<Object> mergeObject = new ArrayList<Object>();
                mergeObject.add(new BasicDBObject("$arrayElemAt",arrayElemAt));
                // $$ROOT comes last in $mergeObjects, so on a field-name clash the
                // first-collection value wins, _id included. Example: match {_id:5, price:10,
                // name:"a"} merged with root {_id:1, name:"b"} gives {_id:1, price:10, name:"b"}
                // plus look_coll.
                mergeObject.add("$$ROOT");
                
                //3. replace root statement to replace the main document with document from "look_coll"
                BasicDBObject replaceRoot = new BasicDBObject("$replaceRoot", 
        				new BasicDBObject("newRoot",
        						new BasicDBObject("$mergeObjects",mergeObject)));
        		
                //4. project statement to remove the "look_coll" field before writing the merged document back to "firstCollection"
                BasicDBObject project = new BasicDBObject("$project",new BasicDBObject("look_coll",0));
                
                //5. $out statement to write back the records to firstCollection
                BasicDBObject write = new BasicDBObject("$out",firstCollection);
                
                //array of all the steps for mongo aggregation pipeline
                //lookup to get the matching records from 2nd collection
                //replaceRoot to put the matching record in the same document as 1st collection record
                //project to remove 2nd collection (matched record)
                //$out to write all the merged records back to 1st collection
                ArrayList<BasicDBObject> filters = new ArrayList<BasicDBObject>();
                // Stage order matters: the lookup must exist before it is merged, the projection
                // must follow the merge, and $out is only accepted as the last stage.
                filters.add(lookup);
                filters.add(replaceRoot);
                filters.add(project);
                filters.add(write);
            	
                lgr.info("running query on mongodb to merge the data of collections: " + firstCollection + " and " + secondCollections[count]);
            	// The pipeline result is not read here, because the output has already been
            	// written server-side by $out.
            	firstColl.aggregate(filters);
            	lgr.info("merging complete for collections: " + firstCollection + " and " + secondCollections[count]);
            	
                //increment the counter for counting the collections
                count++;
            }
            
        	// The elapsed time covers the connection, any renames and every merge, and is only
        	// logged when the loop finishes without an exception.
        	long endTime = System.currentTimeMillis();        	
        	lgr.info("Total Time Taken: " + (endTime-startTime) + "ms");
            
        } catch (Exception exe) {
        	// Any failure stops the remaining pairs. The exception is printed and logged but not
        	// rethrown, so main returns normally.
        	System.out.println(exe);
            lgr.error(exe.getMessage());
        } finally {
            // The client is closed on every exit path, including the validation-count returns
            // inside the try.
            if(m!=null)
                m.close();
        }

    }

    /**
     * Plain accessors. Both parseParameters overloads write through these setters, so a value set
     * later overwrites an earlier one.
     */
    public String getMongoHost() {
        return mongoHost;
    }

    public void setMongoHost(String mongoHost) {
        this.mongoHost = mongoHost;
    }

    public int getMongoPort() {
        return mongoPort;
    }

    public void setMongoPort(int mongoPort) {
        this.mongoPort = mongoPort;
    }

    public String getMongoDB() {
        return mongoDB;
    }

    public void setMongoDB(String mongoDB) {
        this.mongoDB = mongoDB;
    }

    public String getMongoUsername() {
        return mongoUsername;
    }

    public void setMongoUsername(String mongoUsername) {
        this.mongoUsername = mongoUsername;
    }

    public String getMongoPassword() {
        return mongoPassword;
    }

    public void setMongoPassword(String mongoPassword) {
        this.mongoPassword = mongoPassword;
    }

    public String getMongoConnectionName() {
        return mongoConnectionName;
    }

    public void setMongoConnectionName(String mongoConnectionName) {
        this.mongoConnectionName = mongoConnectionName;
    }

    public String getFirstCollectionKeys() {
        return firstCollectionKeys;
    }

    public void setFirstCollectionKeys(String firstCollectionKeys) {
        this.firstCollectionKeys = firstCollectionKeys;
    }

    public String getSecondCollectionKeys() {
        return secondCollectionKeys;
    }

    public void setSecondCollectionKeys(String secondCollectionKeys) {
        this.secondCollectionKeys = secondCollectionKeys;
    }

    public String getFirstCollectionName() {
        return firstCollectionName;
    }

    public void setFirstCollectionName(String firstCollectionName) {
        this.firstCollectionName = firstCollectionName;
    }

    public String getSecondCollectionName() {
        return secondCollectionName;
    }

    public void setSecondCollectionName(String secondCollectionName) {
        this.secondCollectionName = secondCollectionName;
    }

    public String getRenameFilePath() {
        return renameFilePath;
    }

    public void setRenameFilePath(String renameFilePath) {
        this.renameFilePath = renameFilePath;
    }

    public String getRenameCollections() { return renameCollections; }

    public void setRenameCollections(String renameCollections) {
        this.renameCollections = renameCollections;
    }

    /**
     * Hands the given string to EncryptionUtils.decryptPassword and returns its result unchanged.
     */
    public String decryptPassword(String pass){
        return EncryptionUtils.decryptPassword(pass);
    }
}
