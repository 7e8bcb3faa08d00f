/*
 * Reads settings from an optional defaults properties file named by the options.default system
 * property and then from command-line flags. run builds engine parameters and, for each
 * comma-separated transform file, initialises a JavaScript transform. For every data row in the
 * test set it runs every test definition's method against that row, printing the inputs before the
 * call and the outputs after it. With a thread count below 2 one engine is used; otherwise every
 * engine in a pool gets the same script. The object itself is the id-to-type map handed to the
 * engines, with access synchronised.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.tools.testtools.TcTestDefinition;
import com.weldero.monorail.tools.testtools.TcTestSetDefinition;
import com.weldero.monorail.tools.transform.ITypeTransform;
import com.weldero.monorail.tools.transform.ScriptMapping;
import com.weldero.monorail.tools.transform.ValueMapperException;
import com.weldero.monorail.tools.transform.engine.ComboObject;
import com.weldero.monorail.tools.transform.engine.ITransformIDtoTypeMap;
import com.weldero.monorail.tools.transform.engine.TransformComboExecutor;
import com.weldero.monorail.tools.transform.engine.TransformEngine;
import com.weldero.monorail.tools.transform.engine.TransformEngineParameters;
import com.weldero.monorail.tools.transform.engine.TransformEnginePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Application to run test definitions against script transforms
 */
public class TransformComboTester implements ITransformIDtoTypeMap {

	public final Logger LOGGER = LogManager.getLogger(getClass());
	public static final Object ALL_ASPECTS = "ALL";

	// General Members
	Logger lgr = LogManager.getLogger(getClass().getName());
	/**
	 * Set from the clear-targets property; an absent key sets it false.
	 */
	boolean _clearTargets = false;
	public static final int DEF_MODE_PROPERTIES_FILE = 1;
	public static final int DEF_MODE_SCRIPT_FILE = 2;
	/**
	 * Number of combo objects gathered into one pooled task by applyComboTransform.
	 */
	int batchSize = 1000;
	/**
	 * Below 2 selects a single TransformEngine; 2 or more selects a TransformEnginePool of that
	 * size.
	 */
	int threadCount = 1;
	/**
	 * Count of batches submitted to the pool; waitForCompletion compares it with the pool's
	 * completed task count.
	 */
	int taskCount = 0;
	TransformEngine teng;
	TransformEnginePool enginePool;
	ThreadPoolExecutor threadPool;
	ArrayList<ComboObject> payloadCbo;
	/**
	 * Backing store for put/get; every access locks on this map.
	 */
	private HashMap<String, String> idToTypeMap = new HashMap<String, String>();
	/**
	 * With the defaults 12, 2 and 10, submission pauses after 12 batches until at most 2 tasks are
	 * queued, then 10 more batches go in before the next check.
	 */
	private int _loadLimitCounter = 12;		// Number of batches to submit before queue load check is performed
	private int _throttleReloadLimit = 2;	// Queue size limit for reload
	private int _throttleReloadCount = 10;	// Size of reload (batches to submit before next queue load check)
	public static final String OPT_DEFAULTS = "options.default";


	/**
	 * Main application entry point
	 * @param args
	 */
	public static void main(String[] args) {
		// Flags are parsed in the constructor, so run sees the final settings.
		TransformComboTester transform = new TransformComboTester(args);
		transform.run();
	}

	// Constructors
	public TransformComboTester() {

	}

	public TransformComboTester(String[] args) {
		parseParameters(args);
	}

	public TransformComboTester(Properties args) {
		parseParameters(args);
	}

	/**
	 * Take arguments from command-line and assign to object members
	 * @param args Arguments
	 */
	public void parseParameters(String[] args) {

		// Attempt to read options.default property
		String propsFile = System.getProperty(OPT_DEFAULTS);
		// The defaults file is applied first, so any flag given on the command line overrides the
		// same setting from the file.
		if (propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}

		try {
			// Each recognised flag consumes the next argument through ++ix; unrecognised arguments
			// are skipped silently.
			for (int ix = 0; ix < args.length; ix++) {
				if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
					// A flag given last with no value makes args[++ix] throw, which the catch
					// below turns into usage output and exit code 1.
					setMongoHost(args[++ix]);
				} else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
					// A non-numeric port throws NumberFormatException and gets the same exit-1
					// handling.
					setMongoPort(Integer.parseInt(args[++ix]));
				} else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
					setMongoDB(args[++ix]);
				} else if (args[ix].equals("-sf") || args[ix].equals("--script-files")) {
					setTransformFilename(args[++ix]);
				} else if (args[ix].equals("-sl") || args[ix].equals("--script-libraries")) {
					setScriptLibraries(args[++ix]);
				} else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
					setMongoUsername(args[++ix]);
				} else if (args[ix].equals("-mpw") || args[ix].equals("--mongo-password")) {
					setMongoPassword(args[++ix]);
				} else if (args[ix].equals("-td") || args[ix].equals("--test-definition")) {
					setTestDefinition(args[++ix]);
				} else if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}

	/**
	 * Take parameters from property file and configure object members
	 * @param props
	 */
	public void parseParameters(Properties props) {
	
		// When both keys are present, transform-files wins over script-files.
		if (props.containsKey("transform-files")) {
			setTransformFilename(props.getProperty("transform-files"));
		} else if (props.containsKey("script-files")) {
			setTransformFilename(props.getProperty("script-files"));
		}

		if (props.containsKey("script-libraries")) {
			setScriptLibraries(props.getProperty("script-libraries"));
		}

		if (props.containsKey("thread-count")) {
			setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
		}

		// Set unconditionally, so a properties file without test-definition leaves it null.
		setTestDefinition(props.getProperty("test-definition"));

		// Boolean.parseBoolean returns false for a missing key, so clear-targets is only true when
		// the value is "true" in any case.
		setClearTargets(Boolean.parseBoolean(props.getProperty("clear-targets")));

		// The other keys are applied before a help key prints usage and exits.
		if (props.containsKey("help")) {
			printUsage();
			System.exit(0);
		}
	}

	/**
	 * Show description of basic options
	 */
	public void printUsage() {
	
		System.err.println("Transform Parameters:");
		System.err.println("-sf (--script-files)<file1, file2..>       [OPTIONAL]  : List of javascript file defining property transformations");
		System.err.println("-sl (--script-libraries)<lib1, lib2..>     [OPTIONAL]  : List of javascript library");
		System.err.println("-td (--test-definition) <def file>         [MANDATORY] : Properties defining the tests to be executed");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");
	}

	/**
	 * Verify the parameters; currently every setting is accepted
	 *
	 * @return the boolean validation result
	 */
	public boolean validate() {
		// Always true, so run never takes its usage branch.
		return true;
	}

	/**
	 * Run every test definition against each data row for each transform file
	 */
	public void run() {
		// Validate parameters before attempting operation
		if (!validate()) {
			printUsage();
			return;
		}

		try {
			TransformEngineParameters params = new TransformEngineParameters();

			// Mongo connection parameters
			params.setMongoHost(getMongoHost());
			params.setMongoPort(getMongoPort());
			params.setMongoDB(getMongoDB());
			params.setMongoUsername(getMongoUsername());
			params.setMongoPassword(getMongoPassword());
			// The engines record and look up id-to-type entries through this object's put and get.
			params.setMap(this);

			// As in TransformCombo: fewer than 2 threads uses one engine, otherwise an engine pool.
			if (threadCount < 2) {
				teng = new TransformEngine(params);
			} else {
				enginePool = new TransformEnginePool(params, threadCount);
			}
			
			// If transform is specified, apply it
			if (hasTransform()) {
			
				// Could be comma separated list of files...
				String[] filelist = _transformFilename.split(",");
				
				// Names are split on commas without trimming, so "a.js, b.js" yields the name "
				// b.js" with its leading space.
				for (String txfile: filelist) {
					int testDataRow = 0;
					// Each file gets its own transform and its own row counter starting at 0.
					ITypeTransform tm = initForJavaScriptTransform(txfile,getScriptLibraries(),null);
					try {
					// The transform must be a ScriptMapping; otherwise the cast throws, the
					// finally block deinitialises it and the outer catch stops the remaining
					// files.
					ScriptMapping sm = (ScriptMapping)tm;
					this.lgr.warn("Testing transform file: "+txfile);
					tm.getNewTypeName().split(",");
					
					// The test set definition is reloaded for each transform file, so every file
					// sees the same data rows and tests.
					TcTestSetDefinition tsd = new TcTestSetDefinition(getTestDefinition());
					Iterator<ComboObject> dataItr = tsd.getDataSet().iterator();
					
					while (dataItr.hasNext()) {
						
						ComboObject cbo = dataItr.next();
						System.out.println("-----------------------------------------------------------------");
						System.out.println("Test Data Row: "+testDataRow++);

						// A fresh iterator is taken for each row, so every test runs against every
						// row.
						Iterator<TcTestDefinition> testItr = tsd.iterator();
						while (testItr.hasNext()) {
							
							TcTestDefinition td = testItr.next();
							System.out.println("-----------------------------------------------------------------");
							System.out.println("Test: "+td.getDescription());
							System.out.println("-----------------------------------------------------------------");

							System.out.println("Inputs:");
							System.out.println(td.getInputs(cbo));
							
							// Outputs below are read from the same row after the method runs, so
							// they show the row as the method left it.
							sm.applyTestMethod(null, cbo.getSingle(), cbo.getRepeating(), td.getMethodName());
							
							System.out.println("Outputs:");
							System.out.println(td.getOutputs(cbo));
							
						}
						
						System.out.println("-----------------------------------------------------------------");
						System.out.println(" ");
						
					}
					
					} finally {
					// The transform is released after all rows and tests for this file have run,
					// or after any of them throws.
					tm.deInit();
					}
				}
			}
			
			// Only shut down if a pool executor exists.
			if (threadPool != null) {
				threadPool.shutdown();
			}

		} catch (Exception e) {
			// Any failure aborts the remaining files; run still returns normally after printing
			// the stack trace.
			e.printStackTrace();
		}
	}

	/**
	 * Add a numerical version of the "i_position" field so that rows can be sorted
	 * when loading the attribute objects into memory
	 */
	private void checkForNumericalPosition(DB db, String collName) {
		DBCollection c = db.getCollection(collName);
		DBObject dbo = c.findOne();
		// Only the first document is checked; if it already has the field, every document is
		// assumed to have it.
		if (dbo.containsField("__num_position")) {
			lgr.info("__num_position numerical index already exists for collection: " + collName);
			return;
		}

		DBCursor cursor = c.find();
		try {
			while (cursor.hasNext()) {
				BasicDBObject obj = (BasicDBObject) cursor.next();
				// Parsing lets "10" sort after "9" numerically, whereas as strings "10" sorts
				// before "9"; a non-numeric i_position throws NumberFormatException.
				obj.put("__num_position", Integer.parseInt(obj.getString("i_position")));
				// save writes the modified document back under its existing _id.
				c.save(obj);
			}
			lgr.info("__num_position numerical index added to collection: " + collName);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Load each repeating attribute collection into memory
	 * @param rptg	The RepeatingAttribute Map
	 * @param rpCollTr The source repeating value collection
	 * @param thisId The objectID
	 */
	private void loadRepeatingAttrbiutes(RepeatingAttributeSet rptg,DBCollection rpCollTr, String thisId) {

		BasicDBObject findRptg = new BasicDBObject("r_object_id", thisId);
		// -1 sorts by numeric position descending, so the highest position is read first.
		BasicDBObject sortOrder = new BasicDBObject("__num_position", -1);
		DBCursor crsr = rpCollTr.find(findRptg).sort(sortOrder);

		int count = 0;
		// iterate each child index
		while (crsr.hasNext()) {
			count++;
			DBObject rpRow = crsr.next();

			// Iterate every possible key in the Properties
			for (String key : rpRow.keySet()) {
				// The bookkeeping keys _id, r_object_id, i_position and __num_position are
				// excluded; every other key is treated as an attribute.
				if (!"_id".equals(key) && !"r_object_id".equals(key) && !"i_position".equals(key) && !"__num_position".equals(key)) {
					// Each attribute value must be stored as a string, or this cast throws
					// ClassCastException.
					String val = (String) rpRow.get(key);
					if (val != null) {
						// Each non-null value from each row is passed to put, in descending
						// position order.
						rptg.put(key, val);
					}
				}
			}
		}
		crsr.close();
	}	
	
	/**
	 * Initialise a JavaScript transform on the engine(s)
	 */
	private ITypeTransform initForJavaScriptTransform(String txfile, String[] scriptLibraries, EMAFactory f) throws ValueMapperException {
		ITypeTransform tm = null;
		// In pool mode every engine is initialised with the same script and the transform from the
		// last engine is returned; an empty pool returns null.
		if (threadCount < 2) {
			tm = teng.initForJavaScriptTransform(txfile,scriptLibraries,f);
		} else {

			for (TransformEngine thisEng : enginePool.getAllEngines()) {
				tm = thisEng.initForJavaScriptTransform(txfile,scriptLibraries,f);
			}
		}
		return tm;
	}
	
	/**
	 * Initialise a property file transform on the engine(s)
	 */
	private ITypeTransform initForPropertyFileTransform(String txfile) throws ValueMapperException {
		ITypeTransform tm = null;
		// Same single-engine or every-engine pattern as initForJavaScriptTransform, for
		// property-file transforms.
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
	 * Copy a collection
	 */
	private void copyCollection(DB db, String sourceName, String targetName) {
		lgr.info("Copying collection '"+sourceName+"' to '"+targetName+"'");
		// Documents are inserted with their existing _id, and the target collection is not emptied
		// first.
		DBCursor c = db.getCollection(sourceName).find();
		DBCollection t = db.getCollection(targetName);
		while (c.hasNext()) {
			t.insert(c.next());
		}
		c.close();
		lgr.info("Collection copy complete");
	}

	/**
	 * Wait for the final batches to complete
	 */
	private void waitForCompletion() {
		// Polls every 5 seconds until completed tasks reach taskCount; an interruption is logged
		// and the wait continues.
		while (threadPool.getCompletedTaskCount() < taskCount) {
			LOGGER.info("Waiting for " + (taskCount - threadPool.getCompletedTaskCount()) + " tasks to complete (total = " + taskCount + ")", null, null);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc) {
				// Log it but continue
				LOGGER.info("Interruption waiting for threads to close", null, null);
			}
		}
	}	
	
	/**
	 * Apply the current combo object to the transform
	 * @param cbo
	 * @throws Exception
	 */
	private void applyComboTransform(ComboObject cbo) throws Exception {
		// In single-engine mode each row is transformed immediately on the calling thread.
		if (threadCount < 2) {
			teng.applyComboTransform(cbo,true);
		} else {
			// payloadCbo must have been created before the first pooled call; rows in a batch
			// smaller than batchSize stay in the list.
			payloadCbo.add(cbo);
			// A batch is submitted only when it reaches exactly batchSize, for example at the
			// 1000th row with the default.
			if (payloadCbo.size() == batchSize) {
				threadPool.execute(new TransformComboExecutor(enginePool,payloadCbo,false));
				// A new list is started because the submitted task keeps the old one.
				payloadCbo = new ArrayList<ComboObject>();
				taskCount++;
				
				// Count the submitted batches
				_loadLimitCounter--;
				
				// and control the queue load and flow
				if (_loadLimitCounter == 0) {
					LOGGER.info("Load limit reached, pausing for queue to empty", null, null);

					// Wait for the queue to get small before we continue
					int qs = threadPool.getQueue().size();
					// Sleeps 10 seconds between checks until the queue holds no more than
					// _throttleReloadLimit tasks.
					while (qs > _throttleReloadLimit) {
						LOGGER.info("Queue size: " + qs, null, null);
						System.out.println("Queue size: "+qs);
						

						Thread.sleep(10000);
						qs = threadPool.getQueue().size();
						
					}
					
					System.out.println("reload!");

					// Reset the countdown to refill the queue
					LOGGER.info("Queue down to reload limit, reloading tasks: " + _throttleReloadCount, null, null);
					// The countdown restarts at _throttleReloadCount, not at its initial value, so
					// later pauses come every 10 batches by default.
					_loadLimitCounter = _throttleReloadCount;					

				}
			}
		}
	}
	
	/***** Accessors *****/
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
	
	public void setScriptLibraries(String libs) {
		// The comma-separated value is split without trimming, so surrounding spaces stay in the
		// library names.
		_scriptLibraries =  libs.split(",");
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
	
	public void setTestDefinition(String td) {
		_testDef = td;
	}
	
	public String getTestDefinition() {
		return _testDef;
	}
	
	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	@Override
	public void put(String id, String type){
		// Locked because several engines may record types through the same map.
		synchronized (idToTypeMap) {
			idToTypeMap.put(id, type);
		}
	}
	
	@Override
	public String get(String id){
		String type;
		// Reads take the same lock as put, so a lookup sees any completed put.
		synchronized (idToTypeMap) {
			type=idToTypeMap.get(id);
		}
		return type;
	}

	
	
	public String decryptPassword(String pass) {
		// Delegates to EncryptionUtils.decryptPassword.
		return EncryptionUtils.decryptPassword(pass);
	}
	

	/****** Private Members ************/
	String _mongoHost = null;
	/**
	 * -1 until a port is set by a flag or setter.
	 */
	int _mongoPort = -1;
	String _mongoDB = null;
	String _mongoUsername = null;
	String _mongoPassword = null;
	String _transformFilename = null;
	String[] _scriptLibraries = null;
	String _testDef = null;
	


	
}
