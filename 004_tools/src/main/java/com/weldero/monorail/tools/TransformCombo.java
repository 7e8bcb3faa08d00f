/*
 * Runs a bulk transform over MongoDB collections, taking its settings from command-line flags or
 * Properties, with an optional defaults file read first. For each transform definition it reads
 * every "_sp" document of each source type, loads that object's "_rp" rows into a
 * RepeatingAttributeSet, and passes the pair to a TransformEngine. The engine either runs inline
 * or receives batches on a fixed thread pool backed by a TransformEnginePool. Around each source
 * type it restores "_sp.ORIG"/"_rp.ORIG" copies from an earlier run, then renames the sources to
 * ".ORIG" and, for in-place transforms, promotes "_spNEW"/"_rpNEW". The expected order is to
 * construct the object (which parses settings) and then call run(), which calls init() only when a
 * connection name is set and then calls validate().
 */
package com.weldero.monorail.tools;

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
import com.mongodb.WriteResult;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.status.StatusSingleton;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.EMAUIConstants;
import com.weldero.monorail.tools.transform.ITypeTransform;
import com.weldero.monorail.tools.transform.ValueMapperException;
import com.weldero.monorail.tools.transform.engine.ComboObject;
import com.weldero.monorail.tools.transform.engine.ITransformIDtoTypeMap;
import com.weldero.monorail.tools.transform.engine.TransformComboExecutor;
import com.weldero.monorail.tools.transform.engine.TransformEngine;
import com.weldero.monorail.tools.transform.engine.TransformEngineParameters;
import com.weldero.monorail.tools.transform.engine.TransformEnginePool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main bulk transform class
 * Single or multi-threaded mode configured with -tc parameter <br>
 * Requires the following parameters: -mh -mp -md -mu -mpw, and one of -tf -jt -sf
 * @param -mh mongo host
 * @param -mp mongo port
 * @param -md mongo database
 * @param -tf transform file list (comma separated)
 * @param -jt Java transform classes with full namespace (comma separated)
 * @param -jp Parameter to pass to Java transform classes
 * @param -sf script files for transform using javascript (comma separated)
 * @param -sl javascript libraries (comma separated)
 * 
 */
public class TransformCombo implements
		ITransformIDtoTypeMap {

	public static final Object ALL_ASPECTS = "ALL";
	String		_mongoHost = null;
	int			_mongoPort = -1;
	String		_mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;
	/**
	 * When set, init() replaces host, port, user and password with the values stored under this
	 * name in "mongo_connection_details".
	 */
	String _mongoConnectionName = null;
	/**
	 * Client opened by init() on the status database; run() closes it in its finally block.
	 */
	MongoClient		mongoClientUI = null;
	String		_transformFilename = null;
	String[]	_scriptLibraries = null;
	String		_javaParam = null;
	Logger lgr = LogManager.getLogger(this.getClass().getName());
	/**
	 * Stays 0 until a -tf, -sf or -jt setting is given; run() sends any value other than 1 or 2,
	 * including 0, down the Java class path.
	 */
	int definitionMode = 0;
	boolean _clearTargets = false;
	
	public static final int DEF_MODE_PROPERTIES_FILE = 1;
	public static final int DEF_MODE_SCRIPT_FILE = 2;
	public static final int DEF_MODE_JAVA_CLASS = 3;
	
	/**
	 * Used only in multi-thread mode, where a batch is submitted when the pending list reaches
	 * exactly this size.
	 */
	int		batchSize	= 1000;
	int		threadCount	= 1;
	/**
	 * Running total of tasks submitted to threadPool; waitForCompletion compares it with the
	 * pool's completed-task count.
	 */
	int		taskCount	= 0;

	TransformEngine teng;
	TransformEnginePool enginePool;
	ThreadPoolExecutor		threadPool;
	/**
	 * Objects queued but not yet submitted; after each submission a new list replaces it, so the
	 * producer never adds to a list a worker already holds.
	 */
	ArrayList<ComboObject> payloadCbo;
	/**
	 * Shared with the engines through params.setMap(this); put and get lock on this map because
	 * pool threads may call them at the same time.
	 */
	private HashMap<String, String> idToTypeMap = new HashMap<String, String>();
	/**
	 * Throttle state: up to 12 batches are submitted before the first pause, the pause lasts until
	 * the queue holds at most 2 tasks, and then 10 more batches may be submitted before the next
	 * pause.
	 */
	private int _loadLimitCounter = 12;
	private int _throttleReloadLimit = 2;
	private int _throttleReloadCount = 10;
	/**
	 * Name of a system property that points to a properties file read before the command-line
	 * flags.
	 */
	public static final String OPT_DEFAULTS	= "options.default";
	/**
	 * Name of a system property giving the sleep, in milliseconds, before each collection rename.
	 */
	public static final String RENAME_PAUSE = "RENAME_PAUSE";

	/**
	 * Empty constructor for use with run method without properties file
	 *
	 */
	public TransformCombo(){		
	}
	
	/**
	 * Construct object from input of the command line arguments
	 *
	 */
	public TransformCombo(String[] args) {
		parseParameters(args);
	}

	/**
	 * Construct object from input of configuration properties
	 *
	 */
	public TransformCombo(Properties args) {
		// Unlike the String[] form, this constructor does not consult the options.default file.
		parseParameters(args);
	}

	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
		TransformCombo combo = new TransformCombo(args);
		combo.run();
	}

	/**
	 * Flags that take a value consume the next argument through ++ix. A flag with no value after
	 * it throws ArrayIndexOutOfBoundsException, which the catch reports before exiting with status
	 * 1. Unrecognised arguments are silently skipped. If several of -tf/-sf/-jt appear, the last
	 * one sets both the file list and the mode.
	 */
	public void parseParameters(String[] args) {
		// Get parameters from java properties file as defaults
		String propsFile	= System.getProperty(OPT_DEFAULTS);
		// Defaults are applied first so that the flags below override them; this call sits outside
		// the try, so a bad number in the file propagates out of the constructor instead of
		// printing usage.
		if (propsFile != null) parseParameters(PropertyUtility.readFromFile(propsFile));
		try {
			for (int ix = 0; ix < args.length; ix++) {
				if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
					this.setMongoHost(args[++ix]);
				} else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
					this.setMongoPort(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
					this.setMongoDB(args[++ix]);
				} else if (args[ix].equals("-tf") || args[ix].equals("--transform-files")) {
					this.setTransformFilename(args[++ix]);
					this.setDefinitionMode(DEF_MODE_PROPERTIES_FILE);
				} else if (args[ix].equals("-sf") || args[ix].equals("--script-files")) {
					this.setTransformFilename(args[++ix]);
					this.setDefinitionMode(DEF_MODE_SCRIPT_FILE);
				} else if (args[ix].equals("-jt") || args[ix].equals("--java-transform")) {
					this.setTransformFilename(args[++ix]);
					this.setDefinitionMode(DEF_MODE_JAVA_CLASS);
				} else if (args[ix].equals("-jp") || args[ix].equals("--java-param")) {
					this.setJavaParam(args[++ix]);
				} else if (args[ix].equals("-sl") || args[ix].equals("--script-libraries")) {
					this.setScriptLibraries(args[++ix]);
				} else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
					this.setMongoUsername(args[++ix]);
				} else if (args[ix].equals("-mpa") || args[ix].equals("-mpw") || args[ix].equals("--mongo-password")) {
					this.setMongoPassword(args[++ix]);
				} else if (args[ix].equals("-mcn") || args[ix].equals("--mongo-connection-name")) {
					this.setMongoConnectionName(args[++ix]);
				} else if (args[ix].equals("-ct") || args[ix].equals("--clear-targets")) {
					this.setClearTargets(true);
				} else if (args[ix].equals("-tc") || args[ix].equals("--thread-count")) {
					this.setThreadCount(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-bs") || args[ix].equals("--batch-size")) {
					this.setBatchSize(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					// Help stops parsing the remaining arguments and exits with status 0.
					this.printUsage();
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			StatusSingleton.getStatusSingletonObject().updateStatus("ERROR: Invalid parameters");
			this.printUsage();
			System.exit(1);
		}
	}
	
	/**
	 * Keys are the long flag names without dashes. Host, database, user, password and connection
	 * name are always assigned, so a missing key sets them to null; the port is set only when its
	 * key is present. Only one of transform-files, script-files and java-transform is used, in
	 * that order of precedence. A non-numeric port, batch size or thread count throws
	 * NumberFormatException out of this method.
	 */
	public void parseParameters(Properties props) {
		this.setMongoHost(props.getProperty("mongo-host"));
		if (props.containsKey("mongo-port")) {
			this.setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
		}
		this.setMongoDB(props.getProperty("mongo-db"));
		this.setMongoUsername(props.getProperty("mongo-user"));
		this.setMongoPassword(props.getProperty("mongo-password"));
		this.setMongoConnectionName(props.getProperty("mongo-connection-name"));
		if (props.containsKey("transform-files")) {
			this.setTransformFilename(props.getProperty("transform-files"));
			this.setDefinitionMode(DEF_MODE_PROPERTIES_FILE);
		} else if (props.containsKey("script-files")) {
			this.setTransformFilename(props.getProperty("script-files"));
			this.setDefinitionMode(DEF_MODE_SCRIPT_FILE);
		} else if (props.containsKey("java-transform")) {
			this.setTransformFilename(props.getProperty("java-transform"));
			this.setDefinitionMode(DEF_MODE_JAVA_CLASS);
		}
		if (props.containsKey("java-param")) {
			this.setJavaParam(props.getProperty("java-param"));
		}
		if (props.containsKey("script-libraries")) {
			this.setScriptLibraries(props.getProperty("script-libraries"));
		}
		if (props.containsKey("batch-size")) {
			this.setBatchSize(Integer.parseInt(props.getProperty("batch-size")));
		}
		if (props.containsKey("thread-count")) {
			this.setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
		}
		// Boolean.parseBoolean returns false for a missing key, so this always resets the
		// clear-targets flag.
		this.setClearTargets(Boolean.parseBoolean(props.getProperty("clear-targets")));
		if (props.containsKey("help")) {
			this.printUsage();
			System.exit(0);
		}
		
	}

	/**
	 * Print usage information 
	 *
	 */
	public void printUsage() {
		System.err.println("Transform Parameters:");
		System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu (--mongo-user) <username>              [MANDATORY] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>         [MANDATORY] : Mongo DB Password");
		System.err.println("-mcn (--mongo-connection-name)             [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-bs (--batch-size) <batch size>            [OPTIONAL]  : Size of batch to inserts (if absent, individual inserts are performed)");
		System.err.println("-tf (--transform-files) <file1, file2..>   [OPTIONAL]  : List of properties file defining property transformations");
		System.err.println("-jt (--java-transform) <file1, file2..>    [OPTIONAL]  : List of java classes to call to transform the properties");
		System.err.println("-jp (--java-param)                         [OPTIONAL]  : Parameter to be passed to code (Java transform only)");
		System.err.println("-sf (--script-files)<file1, file2..>       [OPTIONAL]  : List of javascript file defining property transformations");
		System.err.println("-sl (--script-libraries)<lib1, lib2..>     [OPTIONAL]  : List of javascript library (JavaScript transform only)");
		System.err.println("-ct (--clear-targets)                      [OPTIONAL]  : Clear collections with previous transformation run data");
		System.err.println("-tc (--thread-count)<count>                [OPTIONAL]  : Number of threads to use for transform");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
	}

	/**
	 * Validate to ensure no missing parameters as they are mandatory 
	 *
	 */
	public boolean validate() {
		// Each check runs even after a failure, so every missing value is reported in one pass; a
		// port of -1 means the field default was never overwritten. The choice of transform is not
		// checked here.
		boolean ret	= true;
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
			System.err.println("Mongo DB user name must be provided!");
			ret = false;
		}
		
		if (this.getMongoPassword() == null) {
			System.err.println("Mongo DB user password must be provided!");
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Connects with the credentials held at the time of the call, authenticating against "admin",
	 * and opens the EMAUI_DB database to read the stored connection. Any failure is printed and
	 * written to the status object instead of being thrown, so run() goes on to validate().
	 */
	public void init(){
		try {
			//Decrypt the configured password
			_mongoPassword = decryptPassword(_mongoPassword);
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
			if (_mongoUsername != null) {
				MongoCredential credential	= MongoCredential.createCredential(_mongoUsername, "admin", this
						._mongoPassword.toCharArray());
				mongoClientUI = new MongoClient(mServer, Arrays.asList(new MongoCredential[]{ credential }));
			} else {
				mongoClientUI	= new MongoClient(mServer);
			}
			
			DB db = mongoClientUI.getDB(EMAUIConstants.EMAUI_DB);

			if (this.getMongoConnectionName() != null) {

				DBCollection col = db.getCollection("mongo_connection_details");
				DBCursor cur = col.find((DBObject) new BasicDBObject("connection_name",this.getMongoConnectionName()));
				// Only the first document matching the connection name is used; if none matches,
				// the current settings stay unchanged.
				if (cur.hasNext()) {
					BasicDBObject connection = (BasicDBObject) cur.next();
					this.setMongoHost(connection.getString("mongo_host"));
					// The stored port is parsed from a string, so a non-numeric value throws and
					// ends up in the catch below.
					this.setMongoPort(Integer.parseInt(connection.getString("mongo_port")));
					if (this.getMongoDB() == null && connection.getString("mongo_db") != null) {
						//Use the connection's database only if none was given
						this.setMongoDB(connection.getString("mongo_db"));
					}
					this.setMongoUsername(connection.getString("mongo_username"));
					// run() passes this stored value through decryptPassword before it connects.
					this.setMongoPassword(connection.getString("mongo_password"));

				}
				cur.close();
			
			}
			// Creates the status object on the EMAUI_DB database, tagged with the target database
			// name, so later status calls have somewhere to write.
			StatusSingleton.getStatusSingletonObject(db,this.getMongoDB(), "Transform");

		} catch (Exception exe) {
			exe.printStackTrace();
			StatusSingleton.getStatusSingletonObject().updateStatus(exe.getMessage());
		}
		
	}
	
	/**
	 * Main execution method for transform/or called as main process
	 *
	 */
	public void run() {

		// Without a connection name, the status object is created instead at the branch below on
		// the "EMAUI" database.
		if (_mongoConnectionName != null) this.init();
		if (!this.validate()) {
			this.printUsage();
			return;
		}

		// Declared outside the try so the finally block can close it whatever path is taken.
		Mongo m = null;
		try {

			//Mongo connect
			_mongoPassword = decryptPassword(_mongoPassword);
			ServerAddress mServer = new ServerAddress(this._mongoHost, this._mongoPort);
			if (_mongoUsername != null) {
				MongoCredential credential	= MongoCredential.createCredential(_mongoUsername, "admin", this
						._mongoPassword.toCharArray());
				m = new MongoClient(mServer, Arrays.asList(new MongoCredential[]{ credential }));
			} else {
				m	= new MongoClient(mServer);
			}

			// Timing starts after the client is built, so connection setup is not counted in the
			// final elapsed time.
			long start = System.currentTimeMillis();
			DB db = m.getDB(this._mongoDB);
				
			if(this._mongoConnectionName == null){
				StatusSingleton
					.getStatusSingletonObject(m.getDB("EMAUI"), this.getMongoDB(), "Transform");
			}

			
			// A pause of 0 means pauseBeforeRename does nothing; an unparsable RENAME_PAUSE value
			// is logged and leaves it at 0.
			int pauseTime = 0;
			String pauseVal = System.getProperty(RENAME_PAUSE);
			if (pauseVal != null) {
				try {
					pauseTime = Integer.parseInt(pauseVal);
				} catch (Exception e) {
					lgr.error("Invalid value for RENAME_PAUSE: " + pauseVal, e);
					StatusSingleton.getStatusSingletonObject().updateStatus("Invalid value for RENAME_PAUSE: " + pauseVal);
				}
			}
			// The set of collection names is read once. Drops and renames made later in this run
			// are not reflected in it, so later checks against allCollections see the names as
			// they were at the start.
			Set<String> allCollections	= db.getCollectionNames();
			TransformEngineParameters params = new TransformEngineParameters();
			params.setMongoHost(this.getMongoHost());
			params.setMongoPort(this.getMongoPort());
			params.setMongoDB(this.getMongoDB());
			params.setMongoUsername(this.getMongoUsername());
			params.setMongoPassword(this.getMongoPassword());
			// Engines receive this object as their ITransformIDtoTypeMap, so they call the
			// synchronized put/get below.
			params.setMap(this);

			// Any thread count below 2, including 0 or a negative value, uses a single inline
			// engine. Otherwise threadCount engines are pooled and run on the same number of
			// threads.
			if (threadCount < 2) {
				lgr.info("Using single thread transformation mode");
				teng = new TransformEngine(params);
			} else {
				lgr.info("Using multi thread transformation mode with thread count=" + threadCount);
				enginePool = new TransformEnginePool(params, threadCount);
				threadPool	= (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
				payloadCbo = new ArrayList<ComboObject>();
			}

			// The factory is built for script and Java class transforms.
			EMAFactory f	= null;
			// In properties-file mode f stays null, and the properties-file initialiser does not
			// receive it.
			if (definitionMode != DEF_MODE_PROPERTIES_FILE) {
				//Create factory only if we need to
				f	= new EMAFactory(m, null, this.getMongoDB());
			}

			if (this.hasTransform()) {
				// Entries are split on commas without trimming, so spaces around a name become
				// part of that name.
				for (String txfile : _transformFilename.split(",")) {

					//Set defaults for summary
					long spSize	= 0;
					// spSize and spRows are overwritten for each source type, so the summary
					// reports the last source type processed for this file.
					long spRows	= 0;
					long rpSize	= 0;
					long rpRows	= 0;

					ITypeTransform tm = null;
					// Every engine is initialised with the same definition; tm supplies the type
					// names and is de-initialised at the end.
					if (definitionMode == DEF_MODE_PROPERTIES_FILE) {
						tm = initForPropertyFileTransform(txfile);
					} else if (definitionMode == DEF_MODE_SCRIPT_FILE) {
						tm = initForJavaScriptTransform(txfile, _scriptLibraries, f);
					} else {
						tm = initForJavaClassTransform(txfile, f, this.getJavaParam());
					}
					lgr.warn("Processing transform file/class: " + txfile);
					
					//get new type name can add many types separated by comma so need to process all of it
					String[] newTypes = tm.getNewTypeName().split(",");
					// typeNameIndex maps each target name to its counter slot; for "a,b", a maps
					// to 0 and b maps to 1.
					long[] newTypeCounts	= new long[newTypes.length];
					HashMap<String, Integer> typeNameIndex = new HashMap<String, Integer>();
					for (int typeIndex = 0; typeIndex < newTypes.length; typeIndex++) {
						typeNameIndex.put(newTypes[typeIndex], typeIndex);
						newTypeCounts[typeIndex] = 0;
					}
					
					
					// With several targets, each object's target is read from its r_object_type
					// after the transform, rather than fixed to newTypes[0].
					boolean bMultipleTargets = (newTypes.length > 1);
					// Stays true until the first source type that has an "_sp" collection is
					// processed, because the skip below happens before it is cleared. It limits
					// the RP drops in the restore branch and the "_rpNEW" drop to that first pass.
					boolean bFirstOldType = true;
					
					//There might be many source types so need to process all of it
					for (String oldTypeName : tm.getOldTypeName().split(",")) {
					
						// The repeating data counts as present if either the live "_rp" collection
						// or a saved ".ORIG" copy exists.
						boolean bHasOrigRepeating	= allCollections.contains(oldTypeName + "_rp")
								|| allCollections.contains(oldTypeName + "_rp.ORIG");
		
						// A source type whose "_sp" collection is missing in both forms is
						// reported and skipped.
						if (!allCollections.contains(oldTypeName + "_sp")
								&& !allCollections.contains(oldTypeName + "_sp.ORIG")) {
							lgr.warn("++++++ Mongo DB does not contain a collection for the type: "
									+ oldTypeName
									+ " skipping...");
							StatusSingleton.getStatusSingletonObject().updateStatus("Mongo DB does not contain a collection for the type: "
									+ oldTypeName
									+ " skipping...");
							continue;
						}
		
						
						if (tm.hasNameChange()) {
							lgr.warn("++++++ Transforming " + oldTypeName + " to " + tm.getNewTypeName());
							StatusSingleton.getStatusSingletonObject().updateStatus("Transforming " + oldTypeName + " to " + tm.getNewTypeName());
						}
						else {
							lgr.warn("++++++ Applying transformations to " + tm.getNewTypeName());
							StatusSingleton.getStatusSingletonObject().updateStatus("Applying transformations to " + tm.getNewTypeName());
						}
		
						//Reset previous transform runs if we already have existing ORIG collections
						if (allCollections.contains(oldTypeName + "_sp.ORIG")) {
							// The ".ORIG" copy holds the untransformed source from an earlier run;
							// renaming it back to "_sp" makes this run read the original data.
							lgr.warn("Transform has executed before - resetting SP collections...");
							//Copy already exists - replace existing SP (drop it first) and ORIG (rename)
							if (this.isClearTargets()) {
								for (String ty1 : newTypes) {
									try {
										lgr.warn("Remove: " + ty1 + "_sp");
										db.getCollection(ty1 + "_sp").drop();
									} catch (Exception collE1) {
										lgr.warn("Error removing collection: " + ty1 + "_sp");
									}
								}
							}
							db.getCollection(oldTypeName + "_sp.ORIG").rename(oldTypeName + "_sp");
						} else if(!tm.hasNameChange()){
							if (allCollections.contains(newTypes[0] + "_spNEW")) {
								try {
									db.getCollection(newTypes[0] + "_spNEW").drop();
								} catch (Exception collE1) {
									lgr.warn("Error removing collection: " + newTypes[0] + "_spNEW");
								}
							}
						}	else if (this.isClearTargets()) {
								for (String ty1 : newTypes) {
									if (allCollections.contains(ty1 + "_sp")) {
										try {
											db.getCollection(ty1 + "_sp").drop();
										} catch (Exception collE1) {
											lgr.warn("Error removing collection: " + ty1 + "_sp (clearing targets)");
										}
									}
								}
						}
						// Same restore logic as the SP branch above, for the repeating
						// collections.
						if (allCollections.contains(oldTypeName + "_rp.ORIG")) {
							lgr.warn("Transform has executed before - resetting RP collections...");
							//Copy already exists - replace existing RP (drop it first) and ORIG (rename)
							if (this.isClearTargets() && bFirstOldType) {
								for (String ty2 : newTypes) {
									try {
										lgr.warn("Dropping: " + ty2 + "_rp");
										db.getCollection(ty2 + "_rp").drop();
									} catch (Exception collE1) {
										lgr.warn("Error removing collection: " + ty2 + "_rp");
									}
								}
							}
							db.getCollection(oldTypeName + "_rp.ORIG").rename(oldTypeName + "_rp");
						} else if (!tm.hasNameChange() && bFirstOldType) {
							if (allCollections.contains(newTypes[0] + "_rpNEW")) {
								try {
									db.getCollection(newTypes[0] + "_rpNEW").drop();
								} catch (Exception collE1) {
									lgr.warn("Error removing collection: " + newTypes[0] + "_rpNEW");
								}
							}
						} else if (this.isClearTargets()) {
							for (String ty1 : newTypes) {
								if (allCollections.contains(ty1 + "_rp")) {
									try {
										db.getCollection(ty1 + "_rp").drop();
									} catch (Exception collE1) {
										lgr.warn("Error removing collection: " + ty1 + "_rp (clearing targets)");
									}
								}
							}
						}
		
						
						// Reached only for source types that were not skipped.
						bFirstOldType = false;
						
						//Index the source RP collection and add a numerical position field to it
						if (bHasOrigRepeating) {
							// The r_object_id index serves the per-object lookups in
							// loadRepeatingAttrbiutes, and checkForNumericalPosition adds the
							// numeric field those lookups sort on.
							db.getCollection(oldTypeName + "_rp").createIndex("r_object_id");
							checkForNumericalPosition(db, oldTypeName + "_rp");
						} else {
							lgr.info("Source type has no repeating collection.");
						}
		
						//Calculate collections for transform
						DBCollection spCollTr = db.getCollection(oldTypeName + "_sp");
						DBCollection rpCollTr	= null;
						if (bHasOrigRepeating) rpCollTr = db.getCollection(oldTypeName + "_rp");
		
						//Get cursor - do not apply timeout
						// Let driver manage cursor object
						DBCursor spCurTr = spCollTr.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);
						// count() gives the input total for the summary, while spRows counts the
						// documents actually iterated.
						spSize = spCurTr.count();
						spRows	= 0;
						lgr.info("###### Processing SP size: " + spSize + " row(s)");
		
						//loop for each single prop - apply transforms and write into new type and new collection
						while (spCurTr.hasNext()) {
							spRows++;
							DBObject spDboTr = spCurTr.next();
		
							//Load RP data into memory
							String thisId = (String) spDboTr.get("r_object_id");
							// A fresh set for every object; when the source has repeating data,
							// loadRepeatingAttrbiutes always adds a dummy entry, even for an
							// object with no rows.
							RepeatingAttributeSet rptg	= new RepeatingAttributeSet();
							if (bHasOrigRepeating) {
								loadRepeatingAttrbiutes(rptg, rpCollTr, thisId);
							}
		
							if (lgr.isDebugEnabled()) lgr.debug("### Processing row (SP): " + spDboTr.get("r_object_id"));
							
							// In single-thread mode this transforms the object before returning.
							// In multi-thread mode it only queues the object, and a worker
							// transforms it later.
							applyComboTransform(new ComboObject(spDboTr, rptg));
							
		
							//Set type for load object
							if (tm.hasNameChange()) {
								String thisNewType;
								if (bMultipleTargets) {
									// Only type names present in typeNameIndex are counted; any
									// other value of r_object_type is not added to any counter.
									thisNewType	= (String) spDboTr.get("r_object_type");
									lgr.debug("New type after transform: " + thisNewType);
									lgr.debug("Type HashMap: " + typeNameIndex.keySet());
									if (typeNameIndex.get(thisNewType) != null && newTypeCounts.length - 1 >= typeNameIndex.get(thisNewType)) {
										lgr.debug("Updating the count for target type: " + thisNewType);
										newTypeCounts[typeNameIndex.get(thisNewType)]++;
									}
								} else {
									thisNewType = newTypes[0];
								}
							
								if (threadCount < 2) {
									lgr.debug("Updating load collection in single thread for object " + thisId + " with 'type': " + thisNewType);
									// Only in single-thread mode, the "load" document whose objId
									// equals this id gets its type set. There is no upsert and no
									// multi-update, so any match count other than 1 is logged as
									// an error.
									BasicDBObject updQry = new BasicDBObject("objId", thisId);
									BasicDBObject updSet = new BasicDBObject("$set", new BasicDBObject("type", thisNewType));
									DBCollection lc = db.getCollection("load");
									WriteResult wr = lc.update(updQry, updSet, false, false);
									if (wr.getN() != 1) lgr.error("Error updating type in load collection for object " + thisId + " to type " + thisNewType);
									if(lgr.isDebugEnabled()) lgr.debug("'type' updated to: " + thisNewType);
								}
							}
								
							
		
							if (lgr.isDebugEnabled()) lgr.debug("### Completed row (SP): " + spDboTr.get("r_object_id"));
							//Single prop complete - everything done at this point
		
						
						} //end each single prop
		
						//Ensure threaded complete when running in multi thread
						if (threadPool != null) {
							// Submits the last, partial batch for this source type and sets the
							// throttle counter to 0. The first full batch of the next source type
							// then decrements it to -1, so the queue wait starts at once.
							if (payloadCbo.size() > 0) {
								lgr.debug ("Batch size of payload is " + payloadCbo.size());
								threadPool.execute(new TransformComboExecutor(enginePool, payloadCbo, false));
								payloadCbo = new ArrayList<ComboObject>();
								taskCount++;
								_loadLimitCounter = 0;
							}
							// Blocks until every submitted task has finished, so the renames below
							// never run while workers are still using these collections.
							waitForCompletion();
						}
		
						lgr.info("###### Completed SP with " + spRows + " row(s)");
						spCurTr.close();
		
						//switch new collections with existing
						if (!tm.hasNameChange()) {
							// In-place transform: the source "_sp" becomes "_sp.ORIG" and the new
							// "_spNEW" takes the "_sp" name. The names come from tm rather than
							// oldTypeName.
							lgr.info("Renaming SP collections");
							pauseBeforeRename(pauseTime);
							db.getCollection(tm.getNewTypeName() + "_sp").rename(tm.getNewTypeName() + "_sp.ORIG");
							pauseBeforeRename(pauseTime);
							db.getCollection(tm.getNewTypeName() + "_spNEW").rename(tm.getNewTypeName() + "_sp");
							if (bHasOrigRepeating) {
								lgr.info("Renaming RP collections");
								pauseBeforeRename(pauseTime);
								db.getCollection(tm.getOldTypeName() + "_rp").rename(tm.getOldTypeName() + "_rp.ORIG");
							}
							// Unlike the snapshot checks above, this asks the database directly
							// whether the collection exists.
							if (db.collectionExists(tm.getNewTypeName() + "_rpNEW")) {
								pauseBeforeRename(pauseTime);
								db.getCollection(tm.getNewTypeName() + "_rpNEW").rename(tm.getNewTypeName() + "_rp");
							}
						} else {
							//new type so no need to drop new collection
							lgr.info("Renaming SP collection");
							// For a renaming transform, only the sources are moved aside to
							// ".ORIG"; the target collections are left as they are.
							pauseBeforeRename(pauseTime);
							db.getCollection(oldTypeName + "_sp").rename(oldTypeName + "_sp.ORIG");
							if (bHasOrigRepeating) {
								lgr.info("Renaming RP collection");
								pauseBeforeRename(pauseTime);
								db.getCollection(oldTypeName + "_rp").rename(oldTypeName + "_rp.ORIG");
							}
						}
						
					} // complete source type transform
					
					// De-initialises only the last-initialised engine's transform returned by the
					// init helpers.
					tm.deInit();
					
					//Create the index in the new and final collections
					createIndex(tm.getNewTypeName(), db);
		
					lgr.info("Transformation Summary for file: " + txfile);
					lgr.info("  Single Row Count IN: " + spSize);
					lgr.info("  Single Row Count Processed: " + spRows);
					lgr.info("  Repeating Row Count IN: " + rpSize);
					lgr.info("  Repeating Row Count Processed: " + rpRows);
					long outSize	= 0;
					// With several targets the output total is the sum of the per-type counters;
					// with a single target it is the document count of the target "_sp"
					// collection.
					if (bMultipleTargets) {
						for (int summix = 0; summix < newTypes.length; summix++) {
							lgr.info("  Transformed to " + newTypes[summix] + ": " + newTypeCounts[summix]);
							outSize += newTypeCounts[summix];
						}
					} else {
						lgr.info("  All objects transformed to " + tm.getNewTypeName());
						outSize	= db.getCollection(tm.getNewTypeName() + "_sp").count();
						lgr.info("  Objects OUT: " + outSize);
					}
					
					// All three equalities must hold; rpSize and rpRows are declared per file and
					// not changed inside the loop.
					if (spSize == spRows && spSize == outSize && rpSize == rpRows) {
						lgr.info("Basic row check: OK");
					} else {
						lgr.info("** Basic row check: ERROR **");
					}
		
				} //end each transform file
			} //end has transforms

			long end = System.currentTimeMillis();

			// Calling shutdown here and again in the finally block is harmless, because a second
			// shutdown on an ExecutorService has no further effect.
			if (threadPool != null) threadPool.shutdown();
			System.out.println("Final complete: " + (end - start) + "ms");
			lgr.info("Final complete: " + (end - start) + "ms");

			StatusSingleton.getStatusSingletonObject().checkAndUpdateStatus(EMAUIConstants.STATUS_COMPLETE, "Transform complete");

		} catch (Exception e) {
			
			e.printStackTrace();

			lgr.error(e.getMessage());

			// Errors are recorded in the status object and logged, not rethrown, so callers of
			// run() see no exception.
			StatusSingleton.getStatusSingletonObject().updateStatus(EMAUIConstants.STATUS_ERROR, e.getMessage());

		} finally {
			if (threadPool != null) threadPool.shutdown();
			if (m != null) m.close();
			if (mongoClientUI != null) mongoClientUI.close();
		}


	}
	
	/**
	 * For each comma-separated target type whose collection currently exists, "_sp" gets an index
	 * on r_object_id and "_rp" gets a compound index on r_object_id then i_position.
	 */
	private void createIndex(String newTypeName, DB db) {
		
        for (String type: newTypeName.split(",")){
            String typeSp = type + "_sp";
            String typeRp = type + "_rp";

            if (db.collectionExists(typeSp)) {
                DBCollection spColl = db.getCollection(typeSp);
                spColl.createIndex(new BasicDBObject("r_object_id", 1));
                 
            }

            if (db.collectionExists(typeRp)) {
                DBCollection rpColl = db.getCollection(typeRp);
                DBObject indexObj = new BasicDBObject("r_object_id", 1);
                indexObj.put("i_position", 1);
                rpColl.createIndex(indexObj);
                
            }
        }
	}
	
	/**
	 * Throws InterruptedException to its caller, so an interrupt during the sleep ends up in
	 * run()'s catch.
	 */
	private void pauseBeforeRename(int pauseTime) throws InterruptedException {
		if (pauseTime > 0) {
			lgr.info("Pausing " + pauseTime + "ms");
			Thread.sleep(pauseTime);
		}
	}
	
	/**
	 * Checks only the first document returned; if it already has __num_position, the whole
	 * collection is assumed done. Otherwise each document gets the integer value of its i_position
	 * and is written back with save. For example, the string "10" becomes 10, so it sorts after 9
	 * rather than between "1" and "2". A missing or non-numeric i_position throws
	 * NumberFormatException, which propagates to run().
	 */
	private void checkForNumericalPosition(DB db, String collName) {
		DBCollection c = db.getCollection(collName);
		DBObject dbo = c.findOne(); //Assumes that all docs have same structure
		if (dbo != null && dbo.containsField("__num_position")) {
			lgr.info("__num_position numerical index already exists for collection: " + collName);
			return;
		}
		DBCursor cursor = c.find();
		try {
			 while(cursor.hasNext()) {
				 BasicDBObject obj = (BasicDBObject) cursor.next();
				 obj.put("__num_position", Integer.parseInt(obj.getString("i_position")));
				 c.save(obj);
			 }
			lgr.info("__num_position numerical index added to collection: " + collName);
			} finally {
			 cursor.close();
			}
	}

	/**
	 * Reads this object's rows sorted by __num_position in descending order. Every field except
	 * _id, r_object_id, i_position and __num_position is added to rptg when its value is a
	 * non-null String; non-String values are logged and skipped. The dummy entry is added whatever
	 * the row count, including zero.
	 */
	private void loadRepeatingAttrbiutes(RepeatingAttributeSet rptg, DBCollection rpCollTr, String thisId) {
		//Load RP data into memory
		BasicDBObject findRptg = new BasicDBObject("r_object_id", thisId);
		BasicDBObject sortOrder = new BasicDBObject("__num_position", -1);
		DBCursor crsr = rpCollTr.find(findRptg).sort(sortOrder);
		int count = 0;
		while (crsr.hasNext()) {
			count++;
			DBObject rpRow = crsr.next();
			
			for (String key : rpRow.keySet()) {
				if ("_id".equals(key)) continue;
				if ("r_object_id".equals(key)) continue;
				if ("i_position".equals(key)) continue;
				if ("__num_position".equals(key)) continue;
				try {
					String val = (String) rpRow.get(key);
					if (val != null) rptg.put(key, val);
				} catch (ClassCastException cce) {
					lgr.info("Non-String field ignored during repeating attribute load: " + key);
				}
			}

		}
		rptg.put("__dummy_entry__", "__dummy_entry__");
		crsr.close();
	}

	/**
	 * The three init helpers share one pattern: the single engine is initialised in single-thread
	 * mode; otherwise every pool engine is initialised with the same definition and the transform
	 * from the last engine is returned.
	 */
	private ITypeTransform initForJavaScriptTransform(
			String txfile,
			String[] scriptLibraries2,
			EMAFactory f) throws ValueMapperException {
		ITypeTransform tm = null;
		if (threadCount < 2) {
			tm = teng.initForJavaScriptTransform(txfile, scriptLibraries2, f);
		} else {
			for (TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForJavaScriptTransform(txfile, scriptLibraries2, f);
			}
		}
		return tm;
	}

	private ITypeTransform initForJavaClassTransform(String className,
			EMAFactory f, String javaParam) throws ValueMapperException {
		ITypeTransform tm = null;
		if (threadCount < 2) {
			tm = teng.initForJavaClassTransform(className, f, javaParam);
		} else {
			for (TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForJavaClassTransform(className, f, javaParam);
			}
		}
		return tm;
	}

	private ITypeTransform initForPropertyFileTransform(String txfile) throws ValueMapperException {
		ITypeTransform tm = null;
		if (threadCount < 2) {
			tm = teng.initForPropertyFileTransform(txfile);
		} else {
			for (TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForPropertyFileTransform(txfile);
			}
		}
		return tm;
	}

	/**
	 * Reads every document of the source and inserts each one into the target, one document per
	 * insert.
	 */
	private void copyCollection(DB db, String sourceName, String targetName) {
		lgr.info("Copying collection '" + sourceName + "' to '" + targetName + "'");
		DBCursor c = db.getCollection(sourceName).find();
		DBCollection t = db.getCollection(targetName);
		while (c.hasNext()) t.insert(c.next());
		c.close();
		lgr.info("Collection copy complete");
	}


	/**
	 * Both numbers are running totals for the life of the pool, so the comparison stays valid
	 * across several source types. Polls every 5 seconds; an interrupt is logged and the wait
	 * continues.
	 */
	private void waitForCompletion() {
		while (threadPool.getCompletedTaskCount() < taskCount) {
			lgr.info("Waiting for " + (taskCount - threadPool.getCompletedTaskCount()) + " tasks to complete (total = " + taskCount + ")");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for threads to close");
			}
		}

	}

	/**
	 * In multi-thread mode with batchSize 1000, every 1000th queued object triggers a submission.
	 * After 12 submissions the producer sleeps until at most 2 tasks are queued, then allows 10
	 * more. If batchSize is 0 or negative the size never matches, so all objects wait for the
	 * flush after the source loop.
	 */
	private void applyComboTransform(ComboObject cbo) throws Exception {
		if (threadCount < 2) {
			teng.applyComboTransform(cbo, true);
		} else {
			//Multi thread: queue the object and submit full batches to the pool
			payloadCbo.add(cbo);
			if(payloadCbo.size() == batchSize)	{
				lgr.debug("Batch size of payload is " + payloadCbo.size());
				threadPool.execute(new TransformComboExecutor(enginePool, payloadCbo, false));
				payloadCbo = new ArrayList<ComboObject>();
				taskCount++;
				_loadLimitCounter--;
				if (_loadLimitCounter <= 0) {
					//We have loaded the requested number of tasks, now pause until the queue is empty again, then reload it
					lgr.info("Load limit reached, pausing for queue to empty");
					// getQueue holds tasks submitted but not yet picked up by a pool thread.
					int qs	= threadPool.getQueue().size();
					while (qs > _throttleReloadLimit) {
						lgr.info("Queue size: " + qs);
						System.out.println("Queue size: " + qs);
						//Allow some time for processing
						Thread.sleep(10000);
						qs	= threadPool.getQueue().size();
					}
					System.out.println("reload!");
					lgr.info("Queue down to reload limit, reloading tasks: " + _throttleReloadCount);
					_loadLimitCounter = _throttleReloadCount;
				}
			}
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

	public String getTransformFilename() {
		return _transformFilename;
	}

	public void setTransformFilename(String _transformFilename) {
		this._transformFilename = _transformFilename;
	}
	
	public boolean hasTransform() {
		return _transformFilename != null;
	}

	public void setJavaParam(String jp) {
		_javaParam = jp;
		
	}

	public String getJavaParam() {
		return _javaParam;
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
	
	public String getMongoConnectionName() {
		return _mongoConnectionName;
	}

	public void setMongoConnectionName(String _mongoConnectionName) {
		this._mongoConnectionName = _mongoConnectionName;
	}

	public int getDefinitionMode() {
		return definitionMode;
	}

	public void setDefinitionMode(int definitionMode) {
		this.definitionMode = definitionMode;
	}

	public void setScriptLibraries(String libs) {
		// The string is split on commas without trimming, so "a, b" yields " b" as the second
		// library name.
		_scriptLibraries = libs.split(",");
	}
	
	public void setScriptLibraries(String[] libs) {
		_scriptLibraries = libs;
	}

	public String[] getScriptLibraries() {
		return _scriptLibraries;
	}

	public void setClearTargets(boolean ct) {
		_clearTargets = ct;
		
	}

	public boolean isClearTargets() {
		return _clearTargets;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	@Override
	public void put(String id, String type) {
		// Pool workers and the inline engine may call this concurrently, hence the lock on the map
		// itself.
		synchronized (idToTypeMap) {
			idToTypeMap.put(id, type);
		}
		
	}

	@Override
	public String get(String id) {
		String type;
		synchronized (idToTypeMap) {
			type = idToTypeMap.get(id);
		}
		return type;
	}
	
	/**
	 * Delegates to EncryptionUtils; init() and run() both pass the password through this method
	 * before they connect.
	 */
	public String decryptPassword(String pass){
		return EncryptionUtils.decryptPassword(pass);
	}

}
