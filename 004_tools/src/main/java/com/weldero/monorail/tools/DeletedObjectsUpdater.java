/*
 * Reads object records from the "load" collection of one or more MongoDB databases and checks each
 * record's old object ID against a per-type table reached over JDBC. For each object the source no
 * longer holds, it writes a delete statement into a script file. main builds the tool from
 * command-line flags through parseParameters, and run then calls validate before opening the Mongo
 * client, the script file and the JDBC connection, in that order. The prepared-statement cache,
 * the script writer and the two ID lists are instance state filled during run. The cache and the
 * writer are closed in run's finally block, and records of skipped or ignored types are only
 * logged.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

public class DeletedObjectsUpdater {

    String          _mongoHost          = null;
    /**
     * -1 is the "not given" value; validate rejects it, so a port must come from -mp or
     * setMongoPort.
     */
    int             _mongoPort          = -1;
    String          _mongoDB            = null;
    String          _mongoUsername      = null;
    String          _mongoPassword      = null;
    
    static final String OPT_DEFAULTS = "options.default";

    String          _sourceJdbcDriver   = null;
    String          _sourceJdbcConnection = null;
    String          _sourceJdbcUsername = null;
    String          _sourceJdbcPassword = null;
    
    String          _sourceDBO          = null;

    String          _targetDBO          = null;

    /**
     * Filled from -pds and required by validate; each entry names a database whose "load"
     * collection run scans.
     */
    String[]		_preloadDBNames     = null;
    /**
     * Opened by run on DeleteObjFromTgt.dql and closed either on a failed JDBC connection or in
     * run's finally block.
     */
    FileWriter    scriptWriter = null;
    
    /**
     * Filled from -it. It starts empty so the contains check in run works when the flag is absent,
     * and entries match a record's type exactly and with case.
     */
    List<String> ignoreTypeList =  new ArrayList<String>();

    /**
     * run appends to this list and newIdsToBeDeleted together, so index i of both lists describes
     * the same record.
     */
    List<String> deletedObjectIds = new ArrayList<String>();
    List<String> newIdsToBeDeleted = new ArrayList<String>();
    /**
     * Holds one statement per distinct type string, created on first use and reused for later
     * records of that type. Keys are case-sensitive, so "dm_document" and "DM_DOCUMENT" get
     * separate statements; all are closed in run's finally block.
     */
    Map<String, PreparedStatement> preparedStatMap = new HashMap<String, PreparedStatement>();
    
    Logger lgr;
    
    /**
     * Leaves every option unset, so the setters must be called before run or validate will fail.
     */
    public DeletedObjectsUpdater() {        
        lgr = LogManager.getLogger(this.getClass().getName());
    }

    public DeletedObjectsUpdater(String[] args) {
        lgr = LogManager.getLogger(this.getClass().getName());

        parseParameters(args);
    }

    public static void main(String[] args) {
        DeletedObjectsUpdater updater;
        updater = new DeletedObjectsUpdater(args);

        updater.run();
    }

    /**
     * Each option reads its value with ++ix. A flag given last with no value throws, and the catch
     * below ends the process with status 1.
     */
    public void parseParameters(String[] args) {
        try {
            // Flags match exactly in short or long form. For example, "-pds db1,db2" becomes two
            // database names, and a non-numeric -mp value makes parseInt throw into the catch
            // below.
            for (int ix = 0; ix < args.length; ix++) {
                if (args[ix].equals("-sd") || args[ix].equals("--source-driver"))
                    setSourceJdbcDriver(args[++ix]);
                else if (args[ix].equals("-sc") || args[ix].equals("--source-connection"))
                    setSourceJdbcConnection(args[++ix]);
                else if (args[ix].equals("-su") || args[ix].equals("--source-user"))
                    setSourceJdbcUsername(args[++ix]);
                else if (args[ix].equals("-sp") || args[ix].equals("--source-password"))
                    setSourceJdbcPassword(args[++ix]);
                else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host"))
                    setMongoHost(args[++ix]);
                else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port"))
                    setMongoPort(Integer.parseInt(args[++ix]));
                else if (args[ix].equals("-md") || args[ix].equals("--mongo-db"))
                    setMongoDB(args[++ix]);
                else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user"))
                    setMongoUsername(args[++ix]);
                else if (args[ix].equals("-mpa") || args[ix].equals("--mongo-password"))
                    setMongoPassword(args[++ix]);
                else if (args[ix].equals("-pds") || args[ix].equals("--preload-dbs"))
                    setPreloadDBNames(args[++ix].split(","));
                else if (args[ix].equals("-it") || args[ix].equals("--ignore-type"))
                    setIgnoreTypeList(Arrays.asList(args[++ix].split(",")));
                else if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // Prints usage and stops parsing without exiting, so later flags are dropped
                    // and run goes on to report whatever is still missing.
                    printUsage();
                    return;
                }
                else {
                    // An unrecognised flag ends the process with status 0 after printing usage.
                    System.err.println("Incorrect parameter specified:" + args[ix]);
                    printUsage();
                    System.exit(0);
                }
            }
        } catch (Exception exc) {
            System.err.println("ERROR: Invalid parameters " + exc.getMessage());
            printUsage();
            System.exit(1);
        }
    }

    public void printUsage() {
        System.err.println("DeletedObjects Parameters:");
        System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
        System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
        System.err.println("-mu (--mongo-user) <mongo user>            [MANDATORY] : Mongo Admin username");
        System.err.println("-mpa (--mongo-password) <mongo password>   [MANDATORY] : Mongo Admin password");
        System.err.println("-pds (--preload-dbs) <list of mongo db's>  [OPTIONAL]  : Load object IDs from existing Mongo DB(s)");
        System.err.println("-sd (--source-driver) <driver class>       [MANDATORY] : Source JDBC driver to use for connection");
        System.err.println("-sc (--source-connection) <connect string> [MANDATORY] : Source JDBC connection string");
        System.err.println("-su (--source-user)                        [MANDATORY] : Source JDBC username");
        System.err.println("-sp (--source-password)                    [MANDATORY] : Source JDBC password");
        System.err.println("-it (--ignore-type) <list of types to be ignored>  [Optional] : Types to be ignored. Multiple types are seperated by a comma ,");
        System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
    }

    public boolean validate() {
        // Every check runs even after one fails, so all missing options are reported in one pass;
        // run prints usage when this returns false.
        boolean ret = true;

        if (getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        if (getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }
        if (getMongoUsername() == null) {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }
        if (getMongoPassword() == null) {
            System.err.println("Mongo DB Admin password must be provided!");
            ret = false;
        }
        if (getPreloadDBNames() == null) {
            System.err.println("Preload DBs must be provided!");
            ret = false;
        }
        if (getSourceJdbcDriver() == null) {
            System.err.println("Source JDBC driver name must be provided!");
            ret = false;
        }
        if (getSourceJdbcConnection() == null) {
            System.err.println("Source JDBC connection string must be provided!");
            ret = false;
        }
        if (getSourceJdbcUsername() == null) {
            System.err.println("Source JDBC username must be provided!");
            ret = false;
        }
        if (getSourceJdbcPassword() == null) {
            System.err.println("Source JDBC password must be provided!");
            ret = false;
        }

        return ret;
    }

    public void run() {
    	
    	if (!validate()) {
            printUsage();
            return;
        }
    	
    	try {
            
            ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
            MongoClient mongoClient;
             
            // After validate passes the username is never null, so this branch is taken; the
            // credential is checked against the admin database.
            if (_mongoUsername != null) {
                MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin",_mongoPassword.toCharArray());
                mongoClient  = new MongoClient(mServer, Arrays.asList(credential));
            } else 
                mongoClient = new MongoClient(mServer);
                      
            // The relative name puts the script in the process's working directory, and FileWriter
            // truncates any existing file of that name.
            File file = new File("DeleteObjFromTgt.dql");  
            scriptWriter = new FileWriter(file);  
               
            lgr.info("File created at : "+ file.getAbsolutePath());
          	Connection conn;
          	// The inner finally that closes resources is not entered yet, so a failed connection
          	// closes the Mongo client and script file here before rethrowing to the outer catch.
          	try {
          		conn = DriverManager.getConnection(_sourceJdbcConnection, _sourceJdbcUsername, _sourceJdbcPassword);
          	} catch (Exception e) {
          		mongoClient.close();
          		scriptWriter.close();
          		throw e;
          	}
                
                ResultSet rs = null;
                try {
                	// validate has already required this array to be non-null, so the loop runs
                	// once per name given to -pds.
                	for (String thisDB : getPreloadDBNames()) {
                		lgr.info("Pre-loading IDs from: " + thisDB);
                    
                        // Reads every document of the collection, with no filter or projection.
                        FindIterable<Document> idCursor = mongoClient.getDatabase(thisDB).getCollection("load").find(); 
                            
                        for (MongoCursor<Document> cursor = idCursor.iterator(); cursor.hasNext();) {
                        	Document thisID = cursor.next();
                        	try {
                        		// The objId, newObjId and type fields must hold strings. A missing
                        		// type gives a null objType, which throws at the next check.
                        		String oldObjId = (String) thisID.get("objId");
                        		String newObjId = (String) thisID.get("newObjId");
                        		String objType = (String) thisID.get("type");
                        		lgr.debug("objId:"+oldObjId + " newObjId:"+ newObjId + " Type:"+ objType );
                        		// Types starting with "*", plus dmr_content and dm_cabinet in any
                        		// case, are skipped before any query runs, so they never produce a
                        		// delete.
                        		if(objType.startsWith("*") || objType.equalsIgnoreCase("dmr_content")  || objType.equalsIgnoreCase("dm_cabinet")) {
                        			lgr.info("Wont be checked -  Type:"+ objType );
                        		} else {
                        			PreparedStatement prepStat = preparedStatMap.get(objType); 
                        		
                        			if(prepStat == null) {
                        				// The table name is the type plus "_sp", so type
                        				// dm_document queries dm_document_sp. Only the ID is bound
                        				// as a parameter.
                        				prepStat = conn.prepareStatement("Select count(r_object_id) as count from "+objType+"_sp where r_object_id = ?");
		                        		preparedStatMap.put(objType, prepStat);
                        			}
                        		
                        			prepStat.setString(1, oldObjId);
                        			rs = prepStat.executeQuery();
                        			if(rs.next()) {
                        				// A count of 0 means the old ID is gone from the source;
                        				// any other count leaves the record alone.
                        				if (rs.getInt("count") == 0) {
                        					// dm_folder is matched in any case, but ignore-list
                        					// entries must match the type string exactly.
                        					if(objType.equalsIgnoreCase("dm_folder") || ignoreTypeList.contains(objType)) {
                        						lgr.warn("Ignoring - objId:"+oldObjId+" newObjId:"+ newObjId + " Type:"+ objType);
                        					} else {
                        						lgr.info("Object " + oldObjId + " not found on source. Adding to list");
                        						deletedObjectIds.add(oldObjId);
                        						newIdsToBeDeleted.add(newObjId);

                        						// The delete targets the type's own table and the
                        						// new ID. For type dm_document and newObjId N it
                        						// yields "Delete from dm_document where r_object_id
                        						// = 'N'" followed by the GO separator.
                        						String delQuery = formatSQLQuery("Delete from " +objType+" where r_object_id = '"+newObjId+"'");
                        						lgr.info(delQuery);
                        						scriptWriter.write(delQuery);
                        					}
                        				}
                        			}
                        		}
                        	} catch (Exception e) {
                        		// One record that cannot be checked, such as one without a type or
                        		// with a type that has no table, is logged and the scan goes on.
                        		lgr.error("Could not check objId:" + thisID.get("objId") + " Type:" + thisID.get("type"), e);
                        	}
                        }
                    }
                } catch (Exception e) {
                    // Any error outside the per-record catch, such as one while iterating a
                    // cursor, stops the scan of the remaining databases. Deletes already written
                    // stay in the script, and the finally block still runs.
                    System.err.println("Exception raised:"+ e.getMessage());
                    e.printStackTrace();;
                    lgr.info(e.getMessage(), e);
                } finally {
                    // Closes the Mongo client first, then the last result set, every cached
                    // statement, the JDBC connection, and finally the script writer, which flushes
                    // the deletes to disk.
                    mongoClient.close();

                    if (rs != null)
                        rs.close();

                    for (Map.Entry<String, PreparedStatement> entry : preparedStatMap.entrySet()) {
                    	PreparedStatement value = entry.getValue();
                    	value.close();
                    }

                    conn.close();

                    if (scriptWriter != null) scriptWriter.close();
                }

            
            
        } catch (Exception e) {  
            // Catches setup failures such as file creation or a refused connection, and exceptions
            // thrown by the close calls above. It prints the error and returns normally instead of
            // exiting with an error status.
            System.out.println("Exiting Ingestion due to Exception"+ e.getMessage()); 
            e.printStackTrace();  
        }
    }

    public String getMongoHost() {
        return _mongoHost;
    }

    public void setMongoHost(String _mongoHost) {
        this._mongoHost = _mongoHost;
    }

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

    public void setMongoUsername(String _mongoUsername) {
        this._mongoUsername = _mongoUsername;
    }

    public String getMongoPassword() {
        return _mongoPassword;
    }

    public void setMongoPassword(String _mongoPassword) {
        this._mongoPassword = _mongoPassword;
    }

    public String[] getPreloadDBNames() {
		return _preloadDBNames;
	}

	public void setPreloadDBNames(String[] preloadDBNames) {
		this._preloadDBNames = preloadDBNames;
	}

	public boolean hasPreloadDBNames() {
		return _preloadDBNames != null;
	}

    public String getSourceJdbcDriver() {
        return _sourceJdbcDriver;
    }

    public void setSourceJdbcDriver(String _sourceJdbcDriver) {
        this._sourceJdbcDriver = _sourceJdbcDriver;
    }

    public String getSourceJdbcConnection() {
        return _sourceJdbcConnection;
    }

    public void setSourceJdbcConnection(String _sourceJdbcConnection) {
        this._sourceJdbcConnection = _sourceJdbcConnection;
    }

    public String getSourceJdbcUsername() {
        return _sourceJdbcUsername;
    }

    public void setSourceJdbcUsername(String _sourceJdbcUsername) {
        this._sourceJdbcUsername = _sourceJdbcUsername;
    }

    public String getSourceJdbcPassword() {
        return _sourceJdbcPassword;
    }

    public void setSourceJdbcPassword(String _sourceJdbcPassword) {
        this._sourceJdbcPassword = _sourceJdbcPassword;
    }
    
    /**
     * Adds CRLF after the statement, then a GO line ending in CRLF, so each delete in the script
     * sits on its own line followed by its own separator line.
     */
    private String formatSQLQuery(String qry) {
    	return qry + "\r\n"+"GO\r\n"; // appends a GO batch separator
    }

	public List<String> getIgnoreTypeList() {
		return ignoreTypeList;
	}

	/**
	 * Replaces the list outright; the -it path passes the fixed-size list returned by
	 * Arrays.asList.
	 */
	public void setIgnoreTypeList(List<String> ignoreTypeList) {
		this.ignoreTypeList = ignoreTypeList;
	}
}
