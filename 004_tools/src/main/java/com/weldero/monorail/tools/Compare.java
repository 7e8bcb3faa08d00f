/*
 * Compares objects between a source and a target repository by driving a CompareEngine. The
 * objects to compare come from one of three places: an ID file, an explicit comma-separated ID
 * list, or a random or complete walk of a MongoDB collection. Settings come first from an optional
 * defaults properties file and then from command-line flags; validate checks them and run copies
 * them into a CompareEngineParameters. With one thread each object is compared inline on the
 * calling thread; with more, requests are buffered into batches and handed to a fixed thread pool
 * backed by an engine pool, with throttling when the pool's queue grows. run then waits for every
 * submitted batch, shuts the engine or pool down and logs the elapsed time.
 */
package com.weldero.monorail.tools;

import com.documentum.fc.common.DfLogger;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.compare.engine.CompareEngine;
import com.weldero.monorail.api.compare.engine.CompareEngineParameters;
import com.weldero.monorail.api.compare.engine.CompareEnginePool;
import com.weldero.monorail.api.compare.engine.CompareExecutor;
import com.weldero.monorail.api.compare.engine.CompareRequest;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.reader.DataFileReader;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Compare {

	/**
	 * Name of the JVM system property naming a properties file that is read before the
	 * command-line flags, so any flag given on the command line overrides the value loaded from
	 * that file.
	 */
	public static final String OPT_DEFAULTS="options.default";
	private static final String BASETYPE_DOCUMENT_STR = "document";
	private static final String BASETYPE_FOLDER_STR = "folder";
	private static final String BASETYPE_GROUP_STR = "group";
	
	/**
	 * Numeric base type codes handed to the engine parameters; setBaseType(String) maps the
	 * lowercase names above onto them, while the properties path takes the number directly.
	 */
	private static final int BASETYPE_DOCUMENT = 1;
	private static final int BASETYPE_FOLDER = 2;
	private static final int BASETYPE_GROUP = 3;
	private String _targetJdbcDriver=null;
	private String _targetJdbcConnection=null;
	private String _targetJdbcUsername=null;
	private String _targetJdbcPassword=null;
	private String _sourceJdbcDriver=null;
	private String _sourceJdbcConnection=null;
	private String _sourceJdbcUsername=null;
	private String _sourceJdbcPassword=null;
	String _mongoHost=null;
	/**
	 * -1 means no port was given; validate rejects it.
	 */
	int _mongoPort=-1;
	String _mongoDB=null;
	String _mongoUsername=null;
	String _mongoPassword=null;
	String _transformFilename=null;
	
	Logger lgr = LogManager.getLogger(getClass().getName());
	String objectId=null;
	String origType=null;
	String newType=null;
	int baseType=BASETYPE_DOCUMENT;
	String idFileName=null;
	/**
	 * Number of collection positions to sample; -1 tells CompareRandomObject to compare every
	 * document.
	 */
	int _randomCount=0;
	/**
	 * Raw --random-check value, either a plain count such as "50" or a percentage with a "pc"
	 * suffix such as "10pc".
	 */
	String _randomCheck=null;	
	private boolean _checkAll=false;
	/**
	 * Cleared in run when the OUTPUT_TO_LOG4J system property is "true", which sends print output
	 * to DfLogger instead of stdout.
	 */
	private boolean _outputToStdout=true;
	private boolean _showObjects=false;
	private boolean _sourceOrig=false;
	private boolean _targetOrig=false;
	private boolean _findByName=false;
	private String OUTPUT_TO_LOG4J="OUTPUT_TO_LOG4J";
	private String crpClassName;
	private int threadCount=1;
	/**
	 * Set only when threadCount is below 2; compareObject uses its presence to choose between
	 * comparing inline and batching into payload.
	 */
	private CompareEngine ceng;
	private CompareEnginePool enginePool;
	ThreadPoolExecutor threadPool;
	/**
	 * Requests waiting to be submitted; replaced by a fresh list after each submission, so a
	 * running CompareExecutor keeps the list it was given.
	 */
	ArrayList<CompareRequest> payload;
	private int batchSize=5000;
	/**
	 * Number of batches submitted so far, which waitForCompletion compares with the pool's
	 * completed task count.
	 */
	private int taskCount=0;
	/**
	 * Batches that may still be submitted before compareObject pauses; starts at 200 and is
	 * refilled with throttleReloadCount after each pause.
	 */
	private int loadLimitCounter=200;

	/**
	 * The pool's queue must drop to this many waiting batches or fewer before submission resumes
	 * after a pause.
	 */
	private int throttleReloadLimit=100;

	private int throttleReloadCount=100;

	long startTime;
	
  public Compare(){}

	public Compare(String[] args){
		this.parseParameters(args);
	}

	public Compare(Properties args){
		this.parseParameters(args);
	}

	public static void main(String[] args) {
		Compare ing = new Compare(args);
		ing.run();
	}

	/**
	 * Each flag that takes a value consumes the next argument through ++ix, so a trailing flag
	 * with no value throws ArrayIndexOutOfBoundsException; the catch below reports that as invalid
	 * parameters and exits with status 1. Unknown arguments are skipped without any error.
	 */
	public void parseParameters(String[] args){
		String propsFile = System.getProperty(OPT_DEFAULTS);
		if (propsFile != null){
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}
		try {
			for (int ix=0; ix<args.length; ix++){
				if (args[ix].equals("-td") || args[ix].equals("--target-driver")){
					this.setTargetJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")){
					this.setTargetJdbcConnection(args[++ix]);
				} else if (args[ix].equals("-tu") || args[ix].equals("--target-user")){
					this.setTargetJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-tp") || args[ix].equals("--target-password")){
					this.setTargetJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-sd") || args[ix].equals("--source-driver")){
					this.setSourceJdbcDriver(args[++ix]);
				} else if (args[ix].equals("-sc") || args[ix].equals("--source-connection")){
					this.setSourceJdbcConnection(args[++ix]);
				} else if (args[ix].equals("-su") || args[ix].equals("--source-user")){
					this.setSourceJdbcUsername(args[++ix]);
				} else if (args[ix].equals("-sp") || args[ix].equals("--source-password")){
					this.setSourceJdbcPassword(args[++ix]);
				} else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")){
					this.setMongoHost(args[++ix]);
				} else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")){
					// A non-numeric port throws NumberFormatException, which the same catch turns
					// into a usage message and exit status 1.
					this.setMongoPort(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")){
					this.setMongoDB(args[++ix]);
				} else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")){
					this.setMongoUsername(args[++ix]);
				} else if (args[ix].equals("-mpw") || args[ix].equals("-mpa")|| args[ix].equals("--mongo-password")){	
					this.setMongoPassword(args[++ix]);
				} else if (args[ix].equals("-ot") || args[ix].equals("--orig-type")){
					this.setOrigType(args[++ix]);
				} else if (args[ix].equals("-nt") || args[ix].equals("--new-type")){
					this.setNewType(args[++ix]);
				} else if (args[ix].equals("-o") || args[ix].equals("--object-id")){
					this.setObjectId(args[++ix]);
				} else if (args[ix].equals("-bt") || args[ix].equals("--base-type")){
					// Accepts only "document", "folder" or "group", matched case-sensitively; any
					// other value throws and ends the process.
					this.setBaseType(args[++ix]);
				} else if (args[ix].equals("-f") || args[ix].equals("--file")){
					this.setIDFileName(args[++ix]);
				} else if (args[ix].equals("-cp") || args[ix].equals("--comp-proc")){
					this.setComparisonProcessor(args[++ix]);
				} else if (args[ix].equals("-rc") || args[ix].equals("--random-check")){
					this.setRandomCheck(args[++ix]);
				} else if (args[ix].equals("-so") || args[ix].equals("--show-objects")){
					this.setShowObjects(true);
				} else if (args[ix].equals("-sg") || args[ix].equals("--source-orig")){
					this.setSourceOrig(true);
				} else if (args[ix].equals("-tg") || args[ix].equals("--target-orig")){
					this.setTargetOrig(true);
				} else if (args[ix].equals("-fbn") || args[ix].equals("--find-by-name")){
					this.setFindByName(true);
				} else if (args[ix].equals("-a") || args[ix].equals("--all")){
					this.setCheckAll(true);
				} else if (args[ix].equals("-thc") || args[ix].equals("--thread-count")){
					// A parse failure here is swallowed inside setThreadCount, so the run keeps
					// the previous thread count instead of exiting.
					this.setThreadCount(args[++ix]);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					this.printUsage();
					System.exit(0);
				}
				
			}
		} catch (Exception exc){
			System.err.println("ERROR: Invalid parameters:"+exc.getMessage());
			this.printUsage();
			System.exit(1);
			return;
		}
	}

	/**
	 * Each Mongo and type setting is assigned even when its key is absent, which leaves that field
	 * null. Port and base-type are set only when present, and base-type must be its numeric code
	 * (1, 2 or 3) rather than a name.
	 */
	public void parseParameters(Properties props){
		this.setMongoHost(props.getProperty("mongo-host"));
		if (props.containsKey("mongo-port")) this.setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
		this.setMongoDB(props.getProperty("mongo-db"));
		this.setMongoUsername(props.getProperty("mongo-user"));
		this.setMongoPassword(props.getProperty("mongo-password"));
		this.setOrigType(props.getProperty("orig-type"));
		this.setNewType(props.getProperty("new-type"));
		this.setObjectId(props.getProperty("object-id"));
		if (props.containsKey("base-type")) this.setBaseType(Integer.parseInt(props.getProperty("base-type")));
		this.setIDFileName(props.getProperty("file"));
		this.setRandomCheck(props.getProperty("random-check"));
		if (props.containsKey("help")) {
			this.printUsage();
			System.exit(0);
		}
	}
	
	public void printUsage(){
		System.err.println("Compare Parameters:");
		System.err.println("-mh  (--mongo-host) <hostname>             [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port) <port number>          [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db) <db name>                [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user) <username>             [MANDATORY] : Mongo DB Username");
		System.err.println("-mpw (--mongo-password) <password>         [MANDATORY] : Mongo DB Password");
		System.err.println("-ot  (--orig-type) <orig object type>      [OPTIONAL]  : Original object type. Mandatory if --file is not provided");
		System.err.println("-nt  (--new-type) <new object type>        [OPTIONAL]  : New object type. Mandatory if --file is not provided");
		System.err.println("-o   (--object-id) <object ID>             [OPTIONAL]  : Object ID to compare. Mandatory if --file or -rc is not provided");
		System.err.println("-bt  (--base-type) <base API type>         [OPTIONAL]  : Document (default), Folder, or Group");
		System.err.println("-f   (--file) < file>                       [OPTIONAL]  : File with a list of object ids to be compared");
		System.err.println("-rc  (--random-check)<number>              [OPTIONAL]  : Number of objects that need to be compared");
		System.err.println("-h   (--help)                              [OPTIONAL]  : Show this text");
	}
	
	/**
	 * Reports every missing setting rather than stopping at the first. When an ID file is given,
	 * types and IDs are not required, because each file row supplies its own objectId, origType
	 * and newType.
	 */
	public boolean validate(){
		boolean ret=true;
		if (this.getMongoHost() == null){
			System.err.println("Mongo DB Hostname must be provided!");
			ret=false;
		}
		if (this.getMongoPort() == -1){
			System.err.println("Mongo DB Port number must be provided!");
			ret=false;
		}
		if (this.getMongoDB() == null){
			System.err.println("Mongo DB database name must be provided!");
			ret=false;
		}	
		if (this.getMongoUsername() == null){
			System.err.println("Mongo DB Admin username must be provided!");
			ret=false;
		}
		if (this.getMongoPassword() == null){
			System.err.println("Mongo DB Admin password must be provided!");
			ret=false;
		}
		if (this.getIDFileName() == null){
			if (this.getOrigType() == null){
				System.err.println("Original object type must be provided!");
				ret=false;
			} 
			if (this.getNewType() == null){
				System.err.println("New object type must be provided!");
				ret=false;
			}
			// Any one of an object ID, a random-check value or the --all flag satisfies this
			// check.
			if (this.getObjectId() == null && this.getRandomCheck() == null && !this.isCheckAll()){
				System.err.println("Object Id or random check must be provided!");
				ret=false;
			}
		}
		return ret;
	}	
		
	public void run(){
		if (!this.validate()){
			this.printUsage();
			return;
		}
		try {

			startTime=System.currentTimeMillis();
			String logoption=System.getProperty(OUTPUT_TO_LOG4J);
			if ("true".equalsIgnoreCase(logoption)){
				_outputToStdout=false;
			}
			_mongoPassword = decryptPassword(_mongoPassword);
			EMAFactory f = new EMAFactory(_mongoHost, _mongoPort, null, _mongoDB , _mongoUsername, _mongoPassword);
			
			// Built after the password step above, so the engine receives the same Mongo password
			// that EMAFactory was given.
			CompareEngineParameters params = getCompareEngineParameters();

			// A threadCount of 1 or less selects a single engine used directly on the calling
			// thread; no pool or payload is created in that case.
			if (this.threadCount < 2){
				lgr.info("Using single thread transformation mode");
				ceng=new CompareEngine(params);				
			} else {
				lgr.info("Using multi thread transformation mode with thread count="+threadCount);
				enginePool = new CompareEnginePool(params, this.threadCount);
				this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.threadCount);
				payload = new ArrayList<CompareRequest>();
			}

			
			
			// Sources are tried in this order: ID file first, then random or full sampling, then
			// the explicit object ID list.
			if (this.getIDFileName() != null){
				DataFileReader	rdr= new DataFileReader(new FileReader(this.getIDFileName()));
				try {
				// Each row is a map keyed by column name, and rows are read until readRow returns
				// null; the reader is closed even if a comparison throws.
				HashMap<String,String> row=rdr.readRow();
				while (row != null){
					compareObject(row.get("objectId"),row.get("origType"),row.get("newType"));
					row=rdr.readRow();
				}
				} finally {
					rdr.close();
				}
			} else if (this.getRandomCheck() != null || this.isCheckAll()){
				ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
				// The credential is authenticated against the "admin" database, not against the
				// data database opened below.
				MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
				
				Mongo _m = new MongoClient(mServer, java.util.Arrays.asList(new MongoCredential[] {credential}));
				try {
				DB db = _m.getDB(_mongoDB);

				String collectionName;
				// With --source-orig the ".ORIG" variant of the collection is walked; for example
				// origType "abc" gives "abc_sp.ORIG", otherwise "abc_sp".
				if(_sourceOrig){
					collectionName = origType + "_sp.ORIG";
				}else{
					collectionName = origType + "_sp";
				}

				DBCollection coll = db.getCollection(collectionName);
				// The count is cast to int; the percentage arithmetic below uses long.
				int totalDoc = (int)coll.getCount();//Total documents
				if (this.isCheckAll()){
					_randomCount=-1;
				} else {
					// Percentage form: for example "10pc" with 2,345 documents gives 10*2345/100 =
					// 234 after integer division.
					if (_randomCheck.endsWith("pc")){
						int percentage = Integer.parseInt(_randomCheck.substring(0, _randomCheck.length() - 2));
						_randomCount = (int)(((long)totalDoc*percentage)/100);
					} else {
						_randomCount = Integer.parseInt(_randomCheck);
					}
					// An oversized request only prints a message; sampling still goes ahead with
					// the larger count.
					if(_randomCount > totalDoc){
					  System.err.println("Number of objects that you want to compare (" + _randomCount + ") is more than total number of objects in '" + origType + "_sp' collection (" + totalDoc + ").");
					} else {
						print("Selecting " + _randomCount + " objects from " + totalDoc + " in collection '" + collectionName + "'");
					}
				}			
				CompareRandomObject(f, _randomCount, coll);			
				} finally {
					_m.close();
				}
			} else {
				// Commas separate several IDs, and every one of them is compared with the same
				// origType and newType.
				for (String id : objectId.split(",")){					
					compareObject(id,origType, newType);
				}
			}
			
			if (this.threadPool != null){
				// Flushes the last partial batch, which never reached batchSize inside
				// compareObject.
				if (payload.size() > 0){
					threadPool.execute(new CompareExecutor(enginePool, payload, false));
					taskCount++;
					loadLimitCounter=0;
				}

				// Blocks until every submitted batch has completed, so the engine pool below is
				// shut down only after all work is done.
				waitForCompletion();
				
				//END - all tasks submitted, wind down
				print(enginePool.shutdownEnginePool());				
			} else {
				ceng.shutdown();
			}

			if (this.threadPool != null)threadPool.shutdown();
			long duration = (System.currentTimeMillis() - startTime);
			lgr.info("Duration: "+duration+"ms");
		} catch (Exception e) {
			e.printStackTrace();
			// ThreadPoolExecutor.shutdown lets already queued batches finish but accepts no new
			// ones.
			if (this.threadPool != null) threadPool.shutdown();
		}
	}

	/**
	 * Polls every 5 seconds; an interrupt is only logged and the loop carries on, so this returns
	 * only once the completed count reaches taskCount.
	 */
	private void waitForCompletion() {
		// poll until every submitted task has completed
		while (this.threadPool.getCompletedTaskCount() < taskCount){
			lgr.info("Waiting for "+(taskCount-this.threadPool.getCompletedTaskCount())+" tasks to complete (total = "+taskCount+")");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc){
				lgr.info("Interruption waiting for threads to close");
			}
		}		
	}

	/**
	 * Copies every parsed setting into a new parameter object, which run passes to either the
	 * single engine or the engine pool.
	 */
	private CompareEngineParameters getCompareEngineParameters() {

		  CompareEngineParameters p = new CompareEngineParameters();
		  p.setBaseType(baseType);
		  p.setSourceOrig(_sourceOrig);
		  p.setTargetOrig(_targetOrig);
		  p.setShowObjects(_showObjects);
		  p.setFindByName(_findByName);


	   p.setCRPClassName(crpClassName);
	   p.setMongoHost(_mongoHost);
	   p.setMongoPort(_mongoPort);
	   p.setMongoDB(_mongoDB);
	   p.setMongoUsername(_mongoUsername);
	   p.setMongoPassword(_mongoPassword);
	   p.setSourceJdbcDriver(_sourceJdbcDriver);
	   p.setSourceJdbcConnection(_sourceJdbcConnection);
	   p.setSourceJdbcUsername(_sourceJdbcUsername);
	   p.setSourceJdbcPassword(_sourceJdbcPassword);
	   p.setTargetJdbcDriver(_targetJdbcDriver);
	   p.setTargetJdbcConnection(_targetJdbcConnection);
	   p.setTargetJdbcUsername(_targetJdbcUsername);
	   p.setTargetJdbcPassword(_targetJdbcPassword);
		return p;
	}

	public String getMongoHost() {
		return _mongoHost;
	}

	public void setMongoHost(String _mongoHost) {
		this._mongoHost = _mongoHost;
	}
	
	/**
	 * Picks countCheck distinct positions and then walks the whole collection, comparing the
	 * documents found at those positions. For example, countCheck 3 over 10 documents might pick
	 * {2, 7, 9}, and the documents at indexes 2, 7 and 9 in cursor order are compared. A
	 * countCheck of -1 skips the picking and compares every document.
	 */
	public void CompareRandomObject(EMAFactory f, int countCheck, DBCollection coll) throws Exception{

		Random rnd = new Random();
		HashSet<Integer> randomNum = new HashSet<Integer>();// set keeps the picked positions unique

		//Generate random unique positions within the collection
		int i = 0;
		if(countCheck != -1){
			// The range is the larger of the request and the collection size, so the loop can
			// always find countCheck distinct numbers. When the request exceeds the collection
			// size, some picked positions lie past the end and match no document.
			int range = Math.max(countCheck, (int) coll.getCount());
			while (randomNum.size() < countCheck) {
				int number = rnd.nextInt(range);
				randomNum.add(number);
				i++;
			}
		}
		//Walk all documents and compare those at the picked positions
		DBCursor cur = coll.find().addOption(Bytes.QUERYOPTION_NOTIMEOUT);
		// The cursor was opened with the no-timeout option so the server keeps it alive during a
		// long comparison walk; it is closed in the finally block.
		try {
		int count=0;
		while (cur.hasNext()) {			
			BasicDBObject obj = (BasicDBObject) cur.next();			
			// count is the zero-based position of the current document in cursor order, matched
			// against the picked positions.
			if(countCheck==-1 || randomNum.contains(count)){
				String objID = obj.getString("r_object_id");
				compareObject(objID, origType, newType);
			}
			count++;
		}
		} finally {
			cur.close();
		}

	}

	/**
	 * In single-thread mode the comparison runs immediately. Otherwise the request is appended to
	 * payload, and a full batch is submitted to the pool as one CompareExecutor task, which raises
	 * taskCount.
	 */
	private void compareObject(String objId, String origType, String newType) throws Exception{
		if (ceng != null){
			ceng.compareObject(objId, origType, newType);
		} else {
			payload.add(new CompareRequest(objId, origType, newType));
			// Each submitted task carries exactly batchSize (5000) requests; any shorter remainder
			// is flushed by run.
			if (payload.size() == batchSize){
				threadPool.execute(new CompareExecutor(enginePool, payload, false));			
				payload = new ArrayList<CompareRequest>();
				taskCount++;
				loadLimitCounter--;
				// After 200 batches (about a million requests), submission stops and polls every
				// 10 seconds until the queue holds at most 100 waiting batches. It then allows 100
				// more batches before the next pause.
				if(loadLimitCounter==0){					
					lgr.info("Load limit reached, pausing for queue to empty");
					int qs=threadPool.getQueue().size();
					while (qs > throttleReloadLimit){
						lgr.info("Queue size: "+qs);
						System.out.println("Queue size: "+qs);
						Thread.sleep(10*1000);
						qs=threadPool.getQueue().size();
					}
					lgr.info("Queue down to reload limit, reloading tasks: "+throttleReloadCount);
					loadLimitCounter=throttleReloadCount;					
				}

			}
		}
		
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


	public String getTargetJdbcDriver() {
		return _targetJdbcDriver;
	}


	public void setTargetJdbcDriver(String driver) {
		this._targetJdbcDriver = driver;
	}


	public String getTargetJdbcConnection() {
		return _targetJdbcConnection;
	}


	public void setTargetJdbcConnection(String connection) {
		this._targetJdbcConnection = connection;
	}


	public String getTargetJdbcUsername() {
		return _targetJdbcUsername;
	}


	public void setTargetJdbcUsername(String username) {
		this._targetJdbcUsername = username;
	}


	public String getTargetJdbcPassword() {
		return _targetJdbcPassword;
	}


	public void setTargetJdbcPassword(String password) {
		// Stored already decrypted, so getTargetJdbcPassword returns the decrypted value.
		this._targetJdbcPassword = decryptPassword(password);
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
		this._sourceJdbcPassword = decryptPassword(_sourceJdbcPassword);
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
		this._mongoPassword = decryptPassword(_mongoPassword);
	}

	public String getIDFileName() {
		return idFileName;
	}

	public void setIDFileName(String fileName) {
		this.idFileName = fileName;
	}

	public String getObjectId() {
		return this.objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getOrigType() {
		return this.origType;
	}

	public void setOrigType(String origType) {
		this.origType = origType;
	}

	public String getNewType() {
		return this.newType;
	}

	public void setNewType(String newType) {
		this.newType = newType;
	}

	public void setBaseType(int bt){
		this.baseType=bt;
	}

	/**
	 * Delegates to EncryptionUtils; the Mongo, source and target password setters all pass their
	 * values through here.
	 */
	public String decryptPassword(String pass){
		return EncryptionUtils.decryptPassword(pass);
	}

	public void setRandomCheck(String randomNumber){
		this._randomCheck = randomNumber;
	}

	public String getRandomCheck(){
		return this._randomCheck;
	}

	/**
	 * Maps the command-line base type name onto its numeric code, or throws with the list of
	 * accepted names.
	 */
	public void setBaseType(String btStr) throws Exception{
		if (BASETYPE_DOCUMENT_STR.equals(btStr)){
			this.baseType=BASETYPE_DOCUMENT;
		} else if (BASETYPE_FOLDER_STR.equals(btStr)){
			this.baseType=BASETYPE_FOLDER;
		} else if (BASETYPE_GROUP_STR.equals(btStr)){
			this.baseType=BASETYPE_GROUP;
		} else {
			throw new Exception("Basetype definition invalid: "+btStr+", use one of "+BASETYPE_DOCUMENT_STR+", "+BASETYPE_FOLDER_STR+" or "+BASETYPE_GROUP_STR);
		}		
	}
	
	public int getBaseType(){
		return this.baseType;
	}
	
	public void setShowObjects(boolean so){
		this._showObjects=so;
	}

	public boolean isShowObjects(){
		return this._showObjects;
	}

	public void setCheckAll(boolean ca){
		this._checkAll=ca;
	}

	public boolean isCheckAll(){
		return this._checkAll;
	}
	
	public void setSourceOrig(boolean so){
		this._sourceOrig=so;
	}
	
	public boolean isSourceOrig(){
		return this._sourceOrig;
	}
	
	public void setTargetOrig(boolean to){
		this._targetOrig=to;
	}

	public boolean isTargetOrig(){
		return this._targetOrig;
	}
	
	public void setFindByName(boolean fbn){
		this._findByName=fbn;
	}

	public boolean isFindByName(){
		return this._findByName;
	}
	
	public void setComparisonProcessor(String className){
		this.crpClassName=className;
	}
	
	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	/**
	 * Non-numeric input prints a stack trace and leaves threadCount unchanged (1 by default).
	 */
	public void setThreadCount(String tcStr) {
		try {
			this.setThreadCount(Integer.parseInt(tcStr));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The destination is fixed in run by the OUTPUT_TO_LOG4J property: stdout by default, DfLogger
	 * when that property is "true".
	 */
	public void print(String s){
		if(_outputToStdout){
			System.out.println(s);
		} else {
			 DfLogger.info(this, s, null, null);
		}
	}
	
}
