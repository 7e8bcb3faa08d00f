/*
 * Command-line tool that runs transform definitions, read from property files or JavaScript files,
 * over a MongoDB database's per-type single-row (`_sp`) and repeating (`_rp`) collections.
 * Settings come first from an optional defaults properties file and then from command-line flags,
 * and validate() checks them. run() connects and builds either one TransformEngine or, with two or
 * more threads, a pool of engines fed in batches through a fixed thread pool. The object also
 * implements the id-to-type map handed to the engines; after pooled batches finish, run() reads it
 * to record each object's target type in the "load" collection. Collections are swapped by
 * renames, and `.ORIG` copies are kept so that a repeated run starts again from the original data.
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
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.tools.transform.ITypeTransform;
import com.weldero.monorail.tools.transform.TransformException;
import com.weldero.monorail.tools.transform.ValueMapperException;
import com.weldero.monorail.tools.transform.engine.ITransformIDtoTypeMap;
import com.weldero.monorail.tools.transform.engine.TransformEngine;
import com.weldero.monorail.tools.transform.engine.TransformEngineParameters;
import com.weldero.monorail.tools.transform.engine.TransformEnginePool;
import com.weldero.monorail.tools.transform.engine.TransformExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransformEx implements ITransformIDtoTypeMap {

	/**
	 * Connection settings stay null, or -1 for the port, until set; validate() treats those values
	 * as missing.
	 */
	String _mongoHost = null;
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;
	String _transformFilename = null;
	/**
	 * Filled by splitting on commas in setScriptLibraries(String) and passed unchanged to the
	 * engines when a JavaScript transform is loaded.
	 */
	String _scriptLibraries[] = null;
	/**
	 * When true, a TransformException from a row ends run() through its outer catch; when false,
	 * the failing row is logged and the scan continues.
	 */
	boolean _onErrorStop = false;
	
	Logger lgr = LogManager.getLogger(this.getClass().getName());
	
	/**
	 * Stays zero until a transform or script file list is given; then one of the DEF_MODE
	 * constants picks how each file in _transformFilename is loaded.
	 */
	int definitionMode = 0;
	
	boolean _clearTargets = false;
	
	public final static int DEF_MODE_PROPERTIES_FILE = 1;
	public final static int DEF_MODE_SCRIPT_FILE = 2;
	
	/**
	 * Rows per task handed to the thread pool; single-thread mode does not read it. A batch is
	 * sent when the payload reaches exactly this size, and the remainder is flushed after each
	 * scan.
	 */
	int batchSize = 1000;
	
	/**
	 * Values below 2 select the single TransformEngine path; 2 or more create an engine pool and a
	 * thread pool of this size.
	 */
	int threadCount = 1;
	
	/**
	 * Counts batches submitted over the whole run and is never reset; waitForCompletion compares
	 * it with the pool's completed task count, which is also cumulative.
	 */
	int taskCount = 0;
	
	/**
	 * run() creates either teng or enginePool/threadPool/payload, not both; a non-null threadPool
	 * is what run() uses to detect multi-thread mode.
	 */
	TransformEngine teng;
	TransformEnginePool enginePool;
	ThreadPoolExecutor threadPool;
	ArrayList<DBObject> payload;

    public static final Object ALL_ASPECTS = "ALL";
	/**
	 * Written through put() and read through get(), both locked on the map itself so that calls
	 * from different threads do not interleave.
	 */
	private HashMap<String, String> idToTypeMap = new HashMap<String,String>();
	
	private int _loadLimitCounter = 12; // multiply by batch size to get threshold
	/**
	 * When the counter reaches zero, the reader waits until at most _throttleReloadLimit (2) tasks
	 * are queued, then the counter restarts at _throttleReloadCount (10). With a batch size of
	 * 1000, the first pause comes after 12 batches (12,000 rows) and later pauses every 10
	 * batches.
	 */
	private int _throttleReloadLimit = 2,_throttleReloadCount = 10;

	/**
	 * Builds the settings from args and runs once; run() reports its own errors and does not
	 * rethrow them.
	 */
	public static void main(String[] args) {
		TransformEx transformEx = new TransformEx(args);
		transformEx.run();
	}
	
	/**
	 * Leaves every setting at its default; callers set values with the setters before calling
	 * run().
	 */
	public TransformEx(){
		
	}
	
	public TransformEx(String[] args){
		parseParameters(args);
	}
	
	public TransformEx(Properties args){
		parseParameters(args);
	}
		
	/**
	 * A defaults file named by the options.default system property is applied first, so flags
	 * given here override it. Each flag that takes a value advances ix to consume it. A missing
	 * value, or a non-numeric port, thread count or batch size, throws inside the try and ends the
	 * process with status 1. -tf and -sf share one filename field, so the later flag wins.
	 */
	public void parseParameters(String[] args){
		String propsFile = System.getProperty(OPT_DEFAULTS);
		if(propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}		
		try {
			for(int ix = 0; ix < args.length; ix++) {
				if(args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
					ix++;	
					setMongoHost(args[ix]);
				} else if(args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
					ix++;	
					setMongoPort(Integer.parseInt(args[ix]));
				} else if(args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
					ix++;	
					setMongoDB(args[ix]);	
				} else if(args[ix].equals("-tf") || args[ix].equals("--transform-files")) {
					ix++;
					setTransformFilename(args[ix]);
					setDefinitionMode(DEF_MODE_PROPERTIES_FILE);
				} else if(args[ix].equals("-sf") || args[ix].equals("--script-files")) {
					ix++;
					setTransformFilename(args[ix]);
					setDefinitionMode(DEF_MODE_SCRIPT_FILE);
				} else if(args[ix].equals("-sl") || args[ix].equals("--script-libraries")) {
					ix++;
					setScriptLibraries(args[ix]);
				} else if(args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
					ix++;	
					setMongoUsername(args[ix]);	
				} else if(args[ix].equals("-mpw") || args[ix].equals("--mongo-password")) {
					ix++;	
					setMongoPassword(args[ix]);	
				} else if(args[ix].equals("-ct") || args[ix].equals("--clear-targets")) {
					setClearTargets(true);
				} else if(args[ix].equals("-tc") || args[ix].equals("--thread-count")) {
					ix++;	
					setThreadCount(Integer.parseInt(args[ix]));
				} else if(args[ix].equals("-bs") || args[ix].equals("--batch-size")) {
					ix++;	
					setBatchSize(Integer.parseInt(args[ix]));
				} else if(args[ix].equals("-oes") || args[ix].equals("--on-error-stop")) {
					setOnErrorStop(true);
				} else if(args[ix].equals("-h") || args[ix].equals("--help")) {
					// Exits with status 0, and any arguments after -h are not read.
					printUsage();
					System.exit(0);
				} else {
					// An unknown flag stops the process with status 1 after printing usage.
					System.err.println("Incorrect parameter specified:" + args[ix]);
					printUsage();
					System.exit(1);
				}
			}	
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}
	
	/**
	 * Host, database, user and password are assigned even when their keys are absent, which leaves
	 * null values for validate() to report. Port, batch size and thread count change only when
	 * their keys are present. clear-targets becomes false when absent, because
	 * Boolean.parseBoolean returns false for null. A transform-files key takes precedence over
	 * script-files.
	 */
	public void parseParameters(Properties props){
		setMongoHost(props.getProperty("mongo-host"));
		if(props.containsKey("mongo-port")){
			setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));	
		}	
		setMongoDB(props.getProperty("mongo-db"));
		setMongoUsername(props.getProperty("mongo-user"));
		setMongoPassword(props.getProperty("mongo-password"));
		if(props.containsKey("transform-files")){
			setTransformFilename(props.getProperty("transform-files"));
			setDefinitionMode(DEF_MODE_PROPERTIES_FILE);
		} else if(props.containsKey("script-files")){
			setTransformFilename(props.getProperty("script-files"));
			setDefinitionMode(DEF_MODE_SCRIPT_FILE);
		}	
		if(props.containsKey("script-libraries")){
			setScriptLibraries(props.getProperty("script-libraries"));
		}
		
		if(props.containsKey("batch-size")){
			setBatchSize(Integer.parseInt(props.getProperty("batch-size")));
		}
		if(props.containsKey("thread-count")){
			setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
		}
		setClearTargets(Boolean.parseBoolean(props.getProperty("clear-targets")));
		
		if(props.containsKey("help")){
			printUsage();
			System.exit(0);
		}
	}
	
	/**
	 * Writes the flag summary to standard error; it is called on help, on an unknown flag and when
	 * validate() fails.
	 */
	public void printUsage(){
		System.err.println("Transform Parameters:");
		System.err.println("-mh (--mongo-host) <hostname>              [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port) <port number>           [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db) <db name>                 [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu (--mongo-user) <username>              [MANDATORY] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>         [MANDATORY] : Mongo DB Password");
		System.err.println("-bs (--batch-size) <batch size>            [OPTIONAL]  : Size of batch to inserts (if absent, individual inserts are performed)");
		System.err.println("-tf (--transform-files) <file1, file2..>   [OPTIONAL]  : List of properties file defining property transformations");
		System.err.println("-sf (--script-files)<file1, file2..>       [OPTIONAL]  : List of javascript file defining property transformations");
		System.err.println("-sl (--script-libraries)<lib1, lib2..>     [OPTIONAL]  : List of javascript library");
		System.err.println("-ct (--clear-target)                       [OPTIONAL]  : Clear collections with previous transformation run data");
		System.err.println("-tc (--thread-count)<count>                [OPTIONAL]  : Number of threads to use for transform");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
	}
	
	/**
	 * Checks every required connection setting and prints one message per missing value instead of
	 * stopping at the first, so all gaps show at once.
	 */
	public boolean validate(){
		boolean ret = true;
		if(getMongoHost() == null){
			System.err.println("Mongo DB Hostname must be provided!");
			ret = false;
		}
		if(getMongoPort() == -1){
			System.err.println("Mongo DB Port number must be provided!");
			ret = false;
		}
		if(getMongoDB() == null){
			System.err.println("Mongo DB database name must be provided!");
			ret = false;
		}
		if(getMongoUsername() == null){
			System.err.println("Mongo DB user name must be provided!");
			ret = false;
		}
		if(getMongoPassword() == null){
			System.err.println("Mongo DB user password must be provided!");
			ret = false;
		}	
		return ret;
	}
	
	/**
	 * For each comma-separated transform file, run() loads the transform and resets or backs up
	 * the source and target collections. It then streams the single-row collection through the
	 * engines, renames collections, repeats the pass for the repeating collection and logs row
	 * counts. Any exception other than a swallowed TransformException ends the whole run in the
	 * outer catch, which shuts the pool and closes the client.
	 */
	public void run(){
		if(!validate()){
			printUsage();
			return;
		}
		Mongo m = null;
		// The password is decrypted in place, so the engine parameters built below receive the
		// decrypted value, not the configured text.
		try{
			/* Decrypt mongo password */
			_mongoPassword = decryptPassword(_mongoPassword);
			ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
			
			if(_mongoUsername != null){
			    // Authentication is against the admin database, whichever database is processed.
			    MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
				m = new MongoClient(mServer, Arrays.asList(credential));
			}else{
				m = new MongoClient(mServer);
			}
						
			long start = System.currentTimeMillis();
			
			DB db = m.getDB(_mongoDB);
			
			int pauseTime = 0;
			
			// RENAME_PAUSE is a delay in milliseconds applied around renames and drops; an
			// unparsable value is logged and leaves the delay at zero.
			String pauseVal = System.getProperty(RENAME_PAUSE);
			if(pauseVal != null){
				try {
					pauseTime = Integer.parseInt(pauseVal);
				} catch (Exception e) {
					lgr.error("Invalid value for RENAME_PAUSE: " + pauseVal,e);
				}
			}
			
			EMAFactory f = null;
			// The factory is created only for JavaScript transforms; in property-file mode it
			// stays null and is not passed on.
			if(definitionMode == DEF_MODE_SCRIPT_FILE){
				f = new EMAFactory(m,null,getMongoDB());
			}
				
			// Collection names are read once here and reused for every transform file in the list.
			Set<String> colNames = db.getCollectionNames();
			
			TransformEngineParameters params = new TransformEngineParameters();
			params.setMongoHost(getMongoHost());
			params.setMongoPort(getMongoPort());
			params.setMongoDB(getMongoDB());
			params.setMongoUsername(getMongoUsername());
			params.setMongoPassword(getMongoPassword());
			// Hands this object to every engine as the shared id-to-type map.
			params.setMap(this);
			if(threadCount < 2){
				lgr.info("Using single thread ingestion mode");
				teng = new TransformEngine(params);
			}else{
				lgr.info("Using multi thread ingestion mode with thread count=" + threadCount);
				enginePool = new TransformEnginePool(params,threadCount);
				threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
				payload = new ArrayList<DBObject>();
			}
			
			if(hasTransform()){
				// Each comma-separated entry is a separate transform, applied in turn to the same
				// database; entries are not trimmed.
				String[] txArray = _transformFilename.split(",");
				for(String txfile : txArray){
				
				long spSize = 0,spRows = 0,rpSize = 0,rpRows = 0;
				ITypeTransform tm = null;
				if(definitionMode == DEF_MODE_PROPERTIES_FILE){
					tm = initForPropertyFileTransform(txfile);
				} else {
					tm = initForJavaScriptTransform(txfile,getScriptLibraries(),f);
				}
				lgr.warn("Processing transform file: " + txfile);
					
					// Splitting the target name based on a ','
				String[] newTypes = tm.getNewTypeName().split(",");
				long[] newTypeCounts = new long[newTypes.length]; // for reporting on transformed objects by type
				HashMap<String,Integer> typeNameIndex = new HashMap<String,Integer>(); // for type name lookup
				// Maps each target name to its slot in newTypeCounts; for "A,B" it gives A→0 and
				// B→1.
				for(int ix = 0; ix < newTypes.length; ix++) {
					typeNameIndex.put(newTypes[ix], ix);
					newTypeCounts[ix] = 0;
				}
				// With several targets, each row's target type is looked up per object instead of
				// using newTypes[0].
				boolean bMultipleTargets = newTypes.length > 1;
					
					// A type is processed only if its single-row collection, or that collection's
					// backup from an earlier run, exists; otherwise the type is logged and
					// skipped.
					if(colNames.contains(tm.getOldTypeName() + "_sp") || colNames.contains(tm.getOldTypeName() + "_sp.ORIG")){
					
						if(tm.hasNameChange()){
							lgr.warn("++++++ Transforming " + tm.getOldTypeName() + " to " + tm.getNewTypeName());
						}else{
							lgr.warn("++++++ Applying transformations to " + tm.getNewTypeName());
						}
					
						// A `.ORIG` backup means an earlier run moved the original aside; renaming
						// it back restores the untransformed data as the source, after the targets
						// that run produced are optionally dropped.
						if(colNames.contains(tm.getOldTypeName() + "_sp.ORIG")){
							lgr.warn("Transform has executed before - resetting SP collections...");
							if(isClearTargets()){
								for(String ty : newTypes){
									try{
										lgr.warn("Remove: " + ty + "_sp");
										db.getCollection(ty + "_sp").drop();
									}catch(Exception collE){
										lgr.warn("Error removing collection: " + ty + "_sp");
										throw collE;
									}
								}
							}
							// Which is now the original SP for following transformations
							db.getCollection(tm.getOldTypeName() + "_sp.ORIG").rename(tm.getOldTypeName() + "_sp");	
						}else{
							// On a first run with an unchanged type name, only a leftover _spNEW
							// from an earlier transform in this list is dropped; with a name
							// change, existing target _sp collections are dropped only when
							// clear-targets is set.
							if(!tm.hasNameChange()){
								if(colNames.contains(newTypes[0] + "_spNEW")){
									// target SP may exist if there are more than one transforms to run
									try{
										db.getCollection(newTypes[0] + "_spNEW").drop();
									}catch(Exception collE){
										lgr.warn("Error removing collection: " + newTypes[0] + "_spNEW");
										throw collE;
									}
								}
								
							}else if(isClearTargets()){
								for(String ty : newTypes){
									if(colNames.contains(ty + "_sp")){
										try{
											db.getCollection(ty + "_sp").drop();
										}catch(Exception collE){
											lgr.warn("Error removing collection: " + ty + "_sp (clearing targets)");
											throw collE;
										}
									}
								}
							}		
						}
						
						// Now deal with repeating properties
						if(colNames.contains(tm.getOldTypeName() + "_rp.ORIG")){
							lgr.warn("Transform has executed before - resetting RP collections...");
							if(isClearTargets()){
								for(String ty : newTypes){
									try{
										lgr.warn("Dropping: " + ty + "_rp");
										db.getCollection(ty + "_rp").drop();
									}catch(Exception collE){
										lgr.warn("Error removing collection: " + ty + "_rp");
										throw collE;
									}
								}	
							}						
							// Unlike the SP backup, the RP backup is copied rather than renamed,
							// so _rp.ORIG survives for later runs.
							copyCollection(db,tm.getOldTypeName() + "_rp.ORIG", tm.getOldTypeName() + "_rp");
						}else{
							if(!tm.hasNameChange()){
								if(colNames.contains(newTypes[0] + "_rpNEW")){
									// target RP may exist if there are more than one transforms to run
									try{
										db.getCollection(newTypes[0] + "_rpNEW").drop();
									}catch(Exception collE){
										lgr.warn("Error removing collection: " + newTypes[0] + "_rpNEW");
										throw collE;
									}
								}
								
							}else if(isClearTargets()){
								for(String ty : newTypes){
									if(colNames.contains(ty + "_rp")){
										try{
											db.getCollection(ty + "_rp").drop();
										}catch(Exception collE){
											lgr.warn("Error removing collection: " + ty + "_rp (clearing targets)");
											throw collE;
										}
									}
								}
							}
							// Keep a copy of the original RP collection
							copyCollection(db, tm.getOldTypeName() + "_rp", tm.getOldTypeName() + "_rp.ORIG");	
						}
						
						DBCollection spCollTr = db.getCollection(tm.getOldTypeName() + "_sp");	
						// The no-timeout option keeps the server from closing the cursor during a
						// long scan, which is why the cursor is closed explicitly on both the
						// normal path and the error-stop path.
						DBCursor spCurTr = spCollTr.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);		
						// spSize is the count taken at the start; the summary check compares it
						// with the number of rows actually read.
						spSize = spCurTr.count();
						spRows = 0;
						lgr.info("###### Processing SP size: " + spSize + " row(s)");
							
						HashMap<String,String> newTypeMap = new HashMap<String,String>();
						// Pooled rows are transformed later, so their target type is read after
						// the batches are done.
						ArrayList<String> pooledIds = new ArrayList<String>();
						
						// Now loop through source collection
						while (spCurTr.hasNext()) {							
							// Rows are counted before the transform, so a row whose
							// TransformException is swallowed still counts as processed.
							spRows++;
							DBObject spDboTr = spCurTr.next(); 
							lgr.debug("### Processing row (SP): " + spDboTr.get("r_object_id"));
							// Now process given transformation file(s)
							try {
								// Only TransformException is handled here; any other exception
								// from the transform reaches the outer catch and ends the run.
								applySingleTransform(spDboTr);
								
							} catch (TransformException te){
								if(isOnErrorStop()){
									spCurTr.close();
									throw te;
								}
							}
							if(!tm.hasNameChange()){
								db.getCollection(tm.getNewTypeName() + "_spNEW");
							} else {
								/*
								 * Name change
								 * Get target type (or type)
								 * Add source & target type to collection with object id as hash map key
								 */
								String thisId = (String)spDboTr.get("r_object_id");
								String thisNewType;
								// With the thread pool, the batch holding this row may not have
								// run yet, so its id is parked and its type is resolved after
								// waitForCompletion; continue also defers the load update.
								if(bMultipleTargets) {
									if(threadPool != null){
										pooledIds.add(thisId);
										continue;
									}
									// In single-thread mode the row's r_object_type field is read
									// after the transform call returns. A type not in the target
									// list gives null from typeNameIndex, and the increment then
									// throws.
									thisNewType = (String)spDboTr.get("r_object_type");
									newTypeMap.put(thisId, thisNewType);
									newTypeCounts[typeNameIndex.get(thisNewType)]++;
								}else{
									thisNewType = newTypes[0];
								}
								db.getCollection(thisNewType + "_sp");
								// Now we've determined the target collection for this object, 
								//   update load collection 'type' with the correct value
								lgr.debug("Updating load collection 'type'");
								// Updates only the first load document whose objId matches and
								// inserts nothing when none matches, because upsert and multi are
								// both false.
								BasicDBObject updQry = new BasicDBObject("objId",thisId);
								BasicDBObject updSet = new BasicDBObject("$set",new BasicDBObject("type",thisNewType));
								DBCollection lc = db.getCollection("load");
								lc.update(updQry, updSet, false, false);
								lgr.debug("'type' updated to: " + thisNewType);
							}
							lgr.debug("### Completed row (SP): " + spDboTr.get("r_object_id"));
						}
						// Send whatever remains in batch payload (if any)
						if(threadPool != null){
							// Flushes the final partial batch and waits for every submitted task
							// so that pooled ids can be resolved. Resetting _loadLimitCounter to
							// 10 starts a fresh throttling window for the next scan.
							if(payload.size() > 0) {
								threadPool.execute(new TransformExecutor(enginePool,payload,false));
								payload = new ArrayList<DBObject>();
								taskCount++;
								_loadLimitCounter = _throttleReloadCount;
							}
							waitForCompletion();
							for(String pooledId : pooledIds){
								// Reads the type recorded in the shared map for this id; if the id
								// is missing or its type is not a listed target, the null index
								// makes the increment throw, as on the single-thread path.
								String pooledType = get(pooledId);
								newTypeCounts[typeNameIndex.get(pooledType)]++;
								db.getCollection("load").update(new BasicDBObject("objId",pooledId), new BasicDBObject("$set",new BasicDBObject("type",pooledType)), false, false);
							}
						}
						
						lgr.info("###### Completed SP with " + spRows + " row(s)");
						// After the scan, when the name is unchanged, the old _sp becomes the
						// backup and _spNEW takes the _sp name; when the name changes, only the
						// source is moved aside, because the targets are other collections.
						spCurTr.close();
						
						// now rename collections
						if(!tm.hasNameChange()){
							pauseBeforeRename(pauseTime);
							lgr.info("Renaming SP collections");
							// old collection gets .ORIG suffix
							db.getCollection(tm.getNewTypeName() + "_sp").rename(tm.getNewTypeName() + "_sp.ORIG");
							pauseBeforeRename(pauseTime);
							// new collection gets _sp suffix
							db.getCollection(tm.getNewTypeName() + "_spNEW").rename(tm.getNewTypeName() + "_sp");
							pauseBeforeRename(pauseTime);
						} else {
							pauseBeforeRename(pauseTime);
							lgr.info("Renaming SP collections");
							// old collection gets .ORIG suffix
							db.getCollection(tm.getOldTypeName() + "_sp").rename(tm.getOldTypeName() + "_sp.ORIG");
							pauseBeforeRename(pauseTime);
						}
						
						// if there is no RP collection, skip repeating processing
						boolean bHasRepeating = false;
						// Names are re-read because the renames above changed them; the repeating
						// pass runs only if the source _rp exists.
						Set<String> collNames = db.getCollectionNames();
						for(String collName : collNames){
							if(collName.equals(tm.getOldTypeName() + "_rp")) bHasRepeating = true;
						}
						if(bHasRepeating){
							
							DBCollection rpCollTr = db.getCollection(tm.getOldTypeName() + "_rp");	
							DBCursor rpCurTr = rpCollTr.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);		
							rpRows = 0;
							rpSize = rpCurTr.count();
							
							lgr.info("###### Processing RP size: " + rpSize + " row(s)");
							while (rpCurTr.hasNext()) {
								rpRows++;
								DBObject rpDboTr = rpCurTr.next(); 
								lgr.debug("### Processing row (RP): " + rpDboTr.get("r_object_id"));
								// Now process given transformation file(s)
								try {								
									// Same error handling as the SP loop: a TransformException is
									// swallowed unless on-error-stop is set.
									applyRepeatingTransform(rpDboTr);
								} catch (TransformException te){
									if(isOnErrorStop()){
										rpCurTr.close();
										throw te;
									}
								}
								lgr.debug("### Completed row (RP): " + rpDboTr.get("r_object_id"));
							}
							rpCurTr.close();
							
							// Send whatever remains in batch payload (if any)
							if(threadPool != null){
								// Repeating batches are flushed with the flag true, matching
								// applyRepeatingTransform, and awaited before the working
								// collections are dropped or renamed.
								if(payload.size() > 0) {
									threadPool.execute(new TransformExecutor(enginePool,payload,true));
									payload = new ArrayList<DBObject>();
									taskCount++;
									_loadLimitCounter = _throttleReloadCount;
								}
								waitForCompletion();
							}
							
							lgr.info("###### Completed RP with " + rpRows + " row(s)");
							
							// The working _rp is dropped in both cases; when the name is
							// unchanged, _rpNEW then takes the _rp name, and the _rp.ORIG backup
							// remains for the next run.
							if(tm.hasNameChange()){
								pauseBeforeRename(pauseTime);
								lgr.info("Drop working RP collection");
								db.getCollection(tm.getOldTypeName() + "_rp").drop();
								pauseBeforeRename(pauseTime);
							} else {
								pauseBeforeRename(pauseTime);
								lgr.info("Drop working RP collection");
								db.getCollection(tm.getNewTypeName() + "_rp").drop();
								pauseBeforeRename(pauseTime);
								lgr.info("Renaming RP collection");
								db.getCollection(tm.getNewTypeName() + "_rpNEW").rename(tm.getNewTypeName() + "_rp");
								pauseBeforeRename(pauseTime);
							}
							
						}
						
					}else{
						lgr.warn("++++++ Mongo DB does not contain a collection for the type: " + tm.getOldTypeName() + " skipping...");
					}
					// The summary is logged even for skipped types, where all four counts stay
					// zero.
					tm.deInit();
					lgr.info("Transformation Summary for file: " + txfile);
					lgr.info("  Single Row Count IN: " + spSize);
					lgr.info("  Single Row Count Processed: " + spRows);
					lgr.info("  Repeating Row Count IN: " + rpSize);
					lgr.info("  Repeating Row Count Processed: " + rpRows);
					/*
					 * This check does not account for one type being transformed into more than one type
					 */
					if(spSize == spRows && rpSize == rpRows){
						lgr.info("Basic row check: OK");
					}else{
						lgr.info("** Basic row check: ERROR **");
					}
					if(bMultipleTargets) {
						for(int summix = 0; summix < newTypes.length; summix++) {
							lgr.info("  Transformed to " + newTypes[summix] + ": " + newTypeCounts[summix]);
						}
					}else{
						lgr.info("  All objects transformed to " + tm.getNewTypeName());
					}
				}										
			}
			
			long end = System.currentTimeMillis();
			
			// Shutdown accepts no new tasks; every submitted batch was already awaited by
			// waitForCompletion.
			if(threadPool != null){
				threadPool.shutdown();
			}
			
			m.close();
			
			// Elapsed time runs from just after connecting to the end of the last transform file.
			System.out.println("Final complete: " + (end - start) + "ms");
			lgr.info("Final complete: " + (end - start) + "ms");
			
		}catch(Exception e){
			// Errors are printed and logged but not rethrown, so run() returns normally to main
			// after a failed run.
			e.printStackTrace();
			lgr.error(e.getMessage(),e);
			if(threadPool != null){
				threadPool.shutdown();
			}
			if(m != null){
				m.close();
			}
		}
	}
	
	/**
	 * Sleeps only for a positive delay; zero or a negative value skips both the log line and the
	 * sleep.
	 */
	private void pauseBeforeRename(int pauseTime) throws InterruptedException{
		if(pauseTime > 0){
			lgr.info("Pausing " + pauseTime + "ms");
			Thread.sleep(pauseTime);
		}
	}
	
	/**
	 * In pool mode every engine loads the same script so that any worker can run the transform;
	 * the last engine's transform is returned, and run() uses it for type names, name-change
	 * checks and deInit.
	 */
	private ITypeTransform initForJavaScriptTransform(String txfile,
			String[] scriptLibraries, EMAFactory f) throws ValueMapperException {
		ITypeTransform tm = null;
		if(threadCount < 2){
			tm = teng.initForJavaScriptTransform(txfile,scriptLibraries,f);
		}else{
			for(TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForJavaScriptTransform(txfile, scriptLibraries, f);
			}
		}
		return tm;		
	}
	
	/**
	 * Follows the same pattern as the JavaScript variant: one engine in single-thread mode,
	 * otherwise every pooled engine loads the file and the last one's transform is returned.
	 */
	private ITypeTransform initForPropertyFileTransform(String txfile) throws ValueMapperException {
		ITypeTransform tm = null;
		if(threadCount < 2){
			tm = teng.initForPropertyFileTransform(txfile);
		}else{
			for(TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForPropertyFileTransform(txfile);
			}
		}
		return tm;
	}

	/**
	 * Copies document by document with single inserts into a target that is not emptied first, so
	 * any documents already in the target remain.
	 */
	private void copyCollection(DB db, String sourceName, String targetName){
		lgr.info("Copying collection '" + sourceName + "' to '" + targetName + "'");
		DBCursor c = db.getCollection(sourceName).find();
		DBCollection t = db.getCollection(targetName);
		while(c.hasNext()){
			t.insert(c.next());
		}
		c.close();
		lgr.info("Collection copy complete");
	}
	
	/**
	 * Polls every 5 seconds until the pool's completed count reaches the cumulative taskCount; an
	 * interrupt is logged and the wait continues.
	 */
	private void waitForCompletion() {
		while(threadPool.getCompletedTaskCount() < taskCount) {
			lgr.info("Waiting for " + (taskCount - threadPool.getCompletedTaskCount()) + " tasks to complete (total = " + taskCount + ")");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for threads to close");
			}
		}
	}
	
	/**
	 * Single-thread mode transforms the row at once. Otherwise the row joins the payload, and a
	 * full batch is submitted as one task while a fresh list replaces it. Any failure is logged
	 * with the row id and rethrown so that run() decides whether to stop.
	 */
	private void applySingleTransform(DBObject spDboTr) throws Exception {
		try {
			if(threadCount < 2) {
				teng.applySingleTransform(spDboTr, true);
			} else {
				payload.add(spDboTr);
				if(payload.size() == batchSize) {
					threadPool.execute(new TransformExecutor(enginePool,payload,false));
					payload = new ArrayList<DBObject>();
					taskCount++;
					_loadLimitCounter--;
					// Backpressure: after the allowed number of batches, the reader blocks,
					// checking every 10 seconds, until at most _throttleReloadLimit tasks wait.
					// The fixed thread pool's queue is unbounded, so without this pause it would
					// keep filling with row batches.
					if(_loadLimitCounter == 0){
						lgr.info("Load limit reached, pausing for queue to empty");	
						int qs = threadPool.getQueue().size();
						while(qs > _throttleReloadLimit){								
							lgr.info("Queue size: " + qs);		
							System.out.println("Queue size: " + qs);	
							Thread.sleep(10000);
							qs = threadPool.getQueue().size();
						}
						lgr.info("Queue down to reload limit, reloading tasks: " + _throttleReloadCount);
						_loadLimitCounter = _throttleReloadCount;
					}
				}
			}
		} catch (Exception e){
			lgr.fatal("[Single] Error Processing Object: " + spDboTr.get("r_object_id"),e);
			throw e;
		}			
	}
	
	/**
	 * Works like applySingleTransform for repeating rows: batches are submitted with the repeating
	 * flag true, and the throttling counters are shared, so SP and RP batches count against the
	 * same window.
	 */
	private void applyRepeatingTransform(DBObject spDboTr) throws Exception {
		try {	
			if(threadCount < 2) {
				teng.applyRepeatingTransform(spDboTr, true);
			} else {
				payload.add(spDboTr);
				if(payload.size() == batchSize) {
					threadPool.execute(new TransformExecutor(enginePool,payload,true));
					payload = new ArrayList<DBObject>();
					taskCount++;
					_loadLimitCounter--;
					if(_loadLimitCounter == 0){
						lgr.info("Load limit reached, pausing for queue to empty");	
						int qs = threadPool.getQueue().size();
						while(qs > _throttleReloadLimit){								
							lgr.info("Queue size: " + qs);		
							System.out.println("Queue size: " + qs);	
							Thread.sleep(10000);
							qs = threadPool.getQueue().size();
						}
						lgr.info("Queue down to reload limit, reloading tasks: " + _throttleReloadCount);
						_loadLimitCounter = _throttleReloadCount;
					}
				}
			}
		} catch (Exception e){
			lgr.fatal("[Repeating] Error Processing Object: " + spDboTr.get("r_object_id"),e);
			throw e;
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
	/**
	 * A transform runs only when a transform or script file list was given.
	 */
	public boolean hasTransform() {
		return (_transformFilename != null);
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
	public int getDefinitionMode() {
		return definitionMode;
	}

	public void setDefinitionMode(int definitionMode) {
		this.definitionMode = definitionMode;
	}
	/**
	 * Splits a comma-separated list; entries are not trimmed, so spaces after commas stay in the
	 * names.
	 */
	public void setScriptLibraries(String libs){
		_scriptLibraries = libs.split(",");
	}
	public void setScriptLibraries(String[] libs){
		_scriptLibraries = libs;
	}
	public String[] getScriptLibraries(){
		return _scriptLibraries;
	}
	
	public void setClearTargets(boolean ct){
		_clearTargets = ct;
	}
	public boolean isClearTargets(){
		return _clearTargets;
	}
	public void setOnErrorStop(boolean oes){
		_onErrorStop = oes;
	}
	public boolean isOnErrorStop(){
		return _onErrorStop;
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

	/**
	 * System property naming a properties file that is read before the command-line flags.
	 */
	public final static String OPT_DEFAULTS ="options.default";	
	/**
	 * System property holding the pause, in milliseconds, used around collection renames and
	 * drops.
	 */
	public static final String RENAME_PAUSE ="RENAME_PAUSE";

	/**
	 * Part of the id-to-type map given to the engines through params.setMap(this); a later put for
	 * the same id replaces the earlier type.
	 */
	@Override
	public void put(String id, String type) {
		synchronized(idToTypeMap){
			idToTypeMap.put(id, type);
		}
	}

	/**
	 * Returns null for an id that was never recorded.
	 */
	@Override
	public String get(String id) {
		synchronized(idToTypeMap){
			return idToTypeMap.get(id);
		}
	}
	
	/**
	 * Delegates to EncryptionUtils; run() calls it once on the configured password before
	 * connecting.
	 */
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
}
