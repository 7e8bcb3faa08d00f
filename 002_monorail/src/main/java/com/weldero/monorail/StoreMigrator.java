/*
 * Migrates content from a source store to a target store, with the work chosen by a mode
 * parameter. "read" records each source item in two MongoDB collections, "full" copies content
 * while one database-updater task runs alongside, "compare" checks content sizes, "restart"
 * re-copies items taken from MongoDB, "update" repoints target database rows from extracted
 * records, and any other mode records and copies. run opens the target JDBC connection and an
 * optional second one, builds stores through StoreFactory, then streams source rows. It batches
 * those rows into MongoDB bulk writes and into payloads submitted to a thread pool. Submission is
 * throttled by a countdown, and the end of the run polls completed-task counts before setting the
 * shared completeFlag.
 */
package com.weldero.monorail;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.common.ValidateLicense;
import com.weldero.monorail.engine.ComparisionExecutor;
import com.weldero.monorail.engine.DatabaseMigrationExecutor;
import com.weldero.monorail.engine.StoreFactory;
import com.weldero.monorail.engine.StoreMigrationExecutor;
import com.weldero.monorail.storage.IStorage;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Parameter parsing, validation and getters come from InputParameters; the overrides here only
 * delegate to it.
 */
public class StoreMigrator extends InputParameters {
	/** Initialize the logger */
	private static final Logger lgr = Logger.getLogger(StoreMigrator.class);
	/**
	 * Target JDBC connection with auto-commit off: updateDB commits once per batch and rolls back
	 * on failure.
	 */
	private Connection _conn = null;
	/**
	 * Opened only when an optional target is configured; the target store is then built on this
	 * connection instead of _conn.
	 */
	private Connection _optionalTargetConn=null;
	private MongoDatabase _mdb=null;
	private MongoClient _mongoClient = null;
	/**
	 * Holds source/target ID and path pairs for each source row; stays null in full mode because
	 * initMongoDb is skipped.
	 */
	MongoCollection<Document> idMappingColl = null;
	/**
	 * Holds one record per source row, keyed by status ("extracted", then "updated"); restartCopy
	 * and updateDB select from it by status.
	 */
	MongoCollection<Document> loadColl = null;
	/**
	 * Pending load-collection writes: inserts during run, status updates during updateDB; cleared
	 * after each flush.
	 */
	List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();
	List<WriteModel<Document>> writesIdMapping = new ArrayList<WriteModel<Document>>();
	/**
	 * Content object IDs already put into a payload, so a content ID seen on several rows is
	 * copied only once.
	 */
	List<String> uniqueContentList = new ArrayList<String>();
	/**
	 * Runs copy or compare tasks; taskCount is compared against its completed-task count to detect
	 * the end.
	 */
	ThreadPoolExecutor _threadPool;
	/**
	 * Single-thread pool holding the one DatabaseMigrationExecutor used in full mode.
	 */
	ThreadPoolExecutor _thread;
	/**
	 * Synchronized wrapper, so adds from several threads are serialized.
	 */
	public static List<List<CopiedValues>> copiedObjects= Collections.synchronizedList(new ArrayList<List<CopiedValues>>());
	/**
	 * Volatile so the write made by run after the copy tasks finish is visible to other threads.
	 */
	public static volatile boolean completeFlag = false;
	/**
	 * Incremented once per payload handed to copyContent or compareContentSize.
	 */
	int taskCount = 0;
	int dbTask = 0;
	/**
	 * Submissions left before the next queue check; set by initThreadPoolLimit and reset after
	 * each pause.
	 */
	private int _loadLimitCounter;
	/**
	 * Queue length the submitter waits to drop to before submitting more.
	 */
	private int _throttleReloadLimit;
	/**
	 * While true, main never calls the license check and goes straight to the migration.
	 */
	static boolean skipLicenseValidation =true;
	
	/**
	 * System property; when it equals "FALSE" (any case), IDs go to and come from MongoDB
	 * unchanged.
	 */
	private static final String ENCRYPT_ID = "encrypt.id";
	
	/**
	 * Format name to extension, filled lazily by getExtension from the settings file.
	 */
	private HashMap<String, String> extensionMap = new HashMap<String, String>();
	private static String CONNECTION_SUCCESSFUL ="DataBase Connection successful";

	/**
	 * Only parses; validate is checked later in run, which prints usage and stops on failure.
	 */
	public StoreMigrator(String[] args) {
		parseParameter(args);
	}

	@Override
	protected void parseParameter(String[] args) {
		super.parseParameter(args);
	}

	@Override
	protected boolean validate() {
		return super.validate();
	}

	public static void main(String[] args) {
		ValidateLicense licence = new ValidateLicense();
		if (!skipLicenseValidation && !licence.run()) {
			lgr.error("License file not found or license is expired. Please contact EMA Team.");
		} else {
			lgr.info("Version 20.2.0");
			StoreMigrator migrator = new StoreMigrator(args);
			migrator.run();
		}
	}

	private void run() {
		if (!validate()) {
			printUsage();
			return;
		}
		printParam();
		long startTime = System.currentTimeMillis();
		IStorage sourceStorage = null;
		IStorage targetStorage = null;
		try {
			// MongoDB is not opened in full mode, so the collection fields remain null for that
			// mode.
			if (!getMode().equalsIgnoreCase("full"))
				initMongoDb();
			Class.forName(getTargetJdbcDriver());
			_conn = DriverManager.getConnection(getTargetJdbcConnection(), getTargetJdbcUsername(),
					decryptPassword(getTargetJdbcPassword()));
			_conn.setAutoCommit(false);
			// Oracle only: turn off cost-based query transformation for this session
			if(getTargetJdbcDriver().equals("oracle.jdbc.driver.OracleDriver"))
			{
				setSessionParameter();
			}
			
			lgr.info(CONNECTION_SUCCESSFUL);

			initThreadPoolLimit();
			StoreFactory storeFactory = new StoreFactory(_conn, this);
			// Update mode needs only the target store; sourceStorage stays null, and deInit is
			// skipped for it in the finally block.
			if(!getMode().equalsIgnoreCase("update")) {
				lgr.info("Initializing Source Store");
				sourceStorage = storeFactory.getStorage(getSourceStore(), false);
				if (sourceStorage == null) {
					lgr.error("Invalid Source Store Name. Exiting ......");
					return;
				}
			}
			lgr.info("Initializing Target Store");
			if (isOptionalTargetUsed()) {
				Class.forName(get_optionalTargetJdbcDriver());

				lgr.info("Connecting to Optional Target DB: " + get_optionalTargetJdbcConnection() + ", " + "User: "
						+ get_optionalTargetJdbcUsername() + ", " + "Driver: " + get_optionalTargetJdbcDriver());
				_optionalTargetConn = DriverManager.getConnection(get_optionalTargetJdbcConnection(),
						get_optionalTargetJdbcUsername(), decryptPassword(get_optionalTargetJdbcPassword()));
				_optionalTargetConn.setAutoCommit(false);

				// The factory variable is replaced, so later getIDType calls go through the
				// factory bound to the optional connection.
				storeFactory = new StoreFactory(_optionalTargetConn, this);
				targetStorage = storeFactory.getStorage(getTargetStore(), true);
				if (targetStorage == null) {
					lgr.error("Invalid Target Store Name. Exiting ......");
					return;
				}
			} else {
				targetStorage = storeFactory.getStorage(getTargetStore(), true);
				if (targetStorage == null) {
					lgr.error("Invalid Target Store Name. Exiting ......");
					return;
				}
			}
			if (getMode().equalsIgnoreCase("restart")) {
				lgr.info("*** In Restart Mode,Storage Migrator tries to re-copy failed documents ***");
				// Restart reads its work from MongoDB rather than from the source store.
				_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(getThreadCount());
				restartCopy(sourceStorage, targetStorage);
			} else if (getMode().equalsIgnoreCase("update")) {
				updateDB(targetStorage);
			} else {
				ArrayList<CopyParams> payload = new ArrayList<CopyParams>();
				// The loop below reads the columns oldId, objID, sObjID, format, format_name,
				// cntsize and ren from these rows.
				ResultSet rs = sourceStorage.getID();
				if (!getMode().equalsIgnoreCase("read")) {
					_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(getThreadCount());
					if (getMode().equalsIgnoreCase("full")) {
						// In full mode the single updater task is submitted before any copy task,
						// so it runs while copying proceeds.
						_thread = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
						submitDatabaseUpdater(targetStorage);
					}
				}
				int count = 0;
				while (rs.next()) {
					String oldID = rs.getString("oldId");
					String newID = "";					
					// With data-ticket reuse the target keeps the source ID; otherwise the target
					// store generates one from the content object ID.
					if (isReUseDataTicket()) {
						newID=rs.getString("oldId");
					}else{
						newID = targetStorage.generateID(rs.getString("objID"));
					}
				
					// Only modes other than full and compare record rows in MongoDB; full has no
					// MongoDB connection here.
					if (!getMode().equalsIgnoreCase("full") && !getMode().equalsIgnoreCase("compare")) {
						count++;
						// Field names carry each store's ID type, so the mapping document reads
						// "source_<type>" and "target_<type>".
						Document idDocument = new Document().append("source_" + storeFactory.getIDType(sourceStorage),
								oldID);
						idDocument.append("target_" + storeFactory.getIDType(targetStorage), newID);
						idDocument.append("sourcePath",
								sourceStorage.getDctmPath(oldID, getExtension(rs.getString("format_name"))));
						idDocument.append("targetPath",
								targetStorage.getDctmPath(newID, getExtension(rs.getString("format_name"))));
						// object IDs are stored encrypted in MongoDB
						Document loadDocument = new Document().append("ID1", encrypt(rs.getString("objID")));
						loadDocument.append("ID2", encrypt(rs.getString("sObjID")));
						loadDocument.append("oldId", rs.getString("oldId"));
						loadDocument.append("newId", newID);
						loadDocument.append("status", "extracted");
						loadDocument.append("format", rs.getString("format"));
						loadDocument.append("size", rs.getLong("cntsize"));
						loadDocument.append("rendition", rs.getString("ren"));
						writesIdMapping.add(new InsertOneModel<>(idDocument));
						writesLoad.add(new InsertOneModel<>(loadDocument));
						// With a batch size of 500, the 500th buffered row triggers a flush and
						// the counter restarts at 0.
						if (count >= getBatchSize()) {
							mongoInsert(count);
							count = 0;
						}
					}
					// Rows are deduplicated by content object ID: for objIDs A, A, B the payload
					// gets A and B, while the MongoDB block above still wrote three records.
					if (!getMode().equalsIgnoreCase("read")) {
						String contentId = rs.getString("objID");
						if (!uniqueContentList.contains(contentId)) {
							uniqueContentList.add(contentId);
							CopyParams copyParams = new CopyParams(rs.getString("objID"), oldID, newID,
									rs.getString("format"), rs.getString("sObjID"),rs.getLong("cntsize"));
							payload.add(copyParams);
							if (payload.size() >= getBatchSize()) {
								if (getMode().equalsIgnoreCase("compare")) {
									lgr.info("Initiating a batch for content size comparision");
									compareContentSize(targetStorage, payload);
								} else {
									lgr.info("Initiating a batch for content copy");
									copyContent(sourceStorage, targetStorage, payload);
								}
								// A fresh list is created instead of clearing, because the
								// submitted task still holds the previous list.
								payload = new ArrayList<CopyParams>();
							}
						}
					}
				}
				rs.close();
				// Flushes rows left over from the last partial batch; the count check keeps
				// bulkWrite from getting empty lists.
				if (!getMode().equalsIgnoreCase("full") && !getMode().equalsIgnoreCase("compare") && count != 0)
					mongoInsert(count);
				if (!getMode().equalsIgnoreCase("read")) {
					if (payload.size() > 0) {
						if (getMode().equalsIgnoreCase("compare")) {
							compareContentSize(targetStorage, payload);
						} else {
							copyContent(sourceStorage, targetStorage, payload);
						}

						lgr.info("Task Count: " + taskCount);
					}
					// Order matters: copy tasks are awaited, completeFlag is set, and only then,
					// in full mode, is the updater awaited.
					waitForFileCopyCompletion();
					completeFlag = true;
					_threadPool.shutdown();
					if (getMode().equalsIgnoreCase("full")) {
						waitForDBUpdateComplete();
						_thread.shutdown();
					}
				}
			}
		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
			exe.printStackTrace();
			// Any failure discards queued work and interrupts running tasks in both pools.
			if (_threadPool != null)
				_threadPool.shutdownNow();
			if (_thread != null)
				_thread.shutdownNow();
		} finally {
			// Runs on success, failure and early return alike, closing MongoDB, both JDBC
			// connections and both stores.
			try {
				if (_mongoClient != null)
					_mongoClient.close();
				if (_conn != null && !_conn.isClosed())
					_conn.close();
				if (_optionalTargetConn != null) {
					_optionalTargetConn.close();
				}
				if (null != sourceStorage) {
					sourceStorage.deInit();
				}
				if (null != targetStorage) {
					targetStorage.deInit();
				}
			} catch (Exception exe) {
				lgr.error(exe.getMessage(), exe);
				exe.printStackTrace();
			}
		}
		// Not reached after the invalid-store returns, which leave through the finally block.
		long endTime = System.currentTimeMillis();
		lgr.info("Final complete: " + (endTime - startTime) + "ms");
		lgr.info("Store Migration Compelete");
		
	}

	/** The contents of a copy payload that are not in its failed list: what full mode's database updater repoints. */
	public static List<CopiedValues> copiedValues(List<CopyParams> payload, List<CopiedValues> failedFilesList) {
		// Matches by content object ID and ignores null entries in the failed list. For a payload
		// of A, B, C with B failed, the result holds A and C.
		List<CopiedValues> copied = new ArrayList<CopiedValues>();
		for (CopyParams file : payload) {
			if (failedFilesList.stream().noneMatch(failed -> failed != null && failed.getObjId().equals(file.getContentObjectID())))
				copied.add(new CopiedValues(file.getContentObjectID(), file.getNewID(), file.getSysObjectID()));
		}
		return copied;
	}

	/**
	 * A failure here is only logged, so the migration continues with the session's default
	 * settings.
	 */
	private void setSessionParameter() {
		try {
			String alterSessionStmt = "ALTER SESSION SET \"_optimizer_cost_based_transformation\"='OFF'";
			lgr.info("Altering session with Query: "+alterSessionStmt);
			try (Statement stmt = _conn.createStatement()) {
				int result = stmt.executeUpdate(alterSessionStmt);
				lgr.info("Query Result: "+result);
			}
		} catch (SQLException e) {
			lgr.error("Unable to alter the session!", e);
			e.printStackTrace();
		}
		
		
		
	}

	private void restartCopy(IStorage sourceStorage, IStorage targetStorage) {
		ArrayList<CopyParams> payload = new ArrayList<CopyParams>();
		int count = 0;
		// noCursorTimeout keeps the server cursor open during a long iteration that also waits in
		// submission throttling.
		FindIterable<Document> docs = loadColl.find(new Document("status", getCopyStatus())).noCursorTimeout(true);
		for (Iterator<Document> iterator = docs.iterator(); iterator.hasNext();) {
			Document doc = iterator.next();
			// Records without a size are copied with size 0.
			long fileSize =(doc.getLong("size")!=null ? doc.getLong("size") :0);
			// IDs are decrypted to reverse the encryption applied when run stored them.
			CopyParams copyParams = new CopyParams(decrypt(doc.getString("ID1")), doc.getString("oldId"),
					doc.getString("newId"), doc.getString("format"), decrypt(doc.getString("ID2")),fileSize);

			count++;
			payload.add(copyParams);
			if (count >= getBatchSize()) {
				// Goes through copyContent, so the same throttling and task counting apply as in a
				// normal copy.
				copyContent(sourceStorage, targetStorage, payload);
				payload = new ArrayList<CopyParams>();
				count = 0;
			}
		}
		if (payload.size() > 0) {
			copyContent(sourceStorage, targetStorage, payload);
			lgr.info("Task Count: " + taskCount);
		}
		// Same finishing order as run: wait for the copy tasks, set completeFlag, then shut the
		// pool down.
		waitForFileCopyCompletion();
		completeFlag = true;
		_threadPool.shutdown();
	}

	private void copyContent(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload) {
		// taskCount is incremented after the submit call returns, including when submitMigrate
		// logged an exception.
		submitMigrate(sourceStorage, targetStorage, payload, this);

		taskCount++;
	}
	private void compareContentSize(IStorage targetStorage, ArrayList<CopyParams> payload) {
		submitContentCompare(targetStorage, payload, this);

		taskCount++;
	}

	/**
	 * Unordered bulk writes keep applying the remaining inserts past a failed one. The load
	 * collection is written before the ID mapping, and count is used only for logging.
	 */
	private void mongoInsert(int count) {
		loadColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));
		writesLoad.clear();
		idMappingColl.bulkWrite(writesIdMapping, new BulkWriteOptions().ordered(false));
		writesIdMapping.clear();
		lgr.info("Documents inserted in mongoDB: " + count);
	}
	private String encrypt(String string) {
		// The property is read on each call, so changing it mid-run changes how later IDs are
		// handled.
		if("FALSE".equalsIgnoreCase(System.getProperty(ENCRYPT_ID))){
			return string;
		}
		return EncryptionUtils.encrypt(string);
	}
	private String decrypt(String string) {
		if("FALSE".equalsIgnoreCase(System.getProperty(ENCRYPT_ID))){
			return string;
		}
		return EncryptionUtils.decrypt(string);
	}
	private void initMongoDb() throws UnknownHostException {
		_mongoClient = MongoDBUtil.getMongoClient(getMongoHost(), getMongoPort(), getMongoUser(),
				decryptPassword(getMongoPassword()));
		_mdb = _mongoClient.getDatabase(getMongoDB());
		// Read and copy drop the whole MongoDB database first, so their records start empty; other
		// modes keep existing records.
		if (getMode().equalsIgnoreCase("read") || getMode().equalsIgnoreCase("copy"))
			_mdb.drop();
		 loadColl = _mdb.getCollection("load");
		idMappingColl = _mdb.getCollection("id_mapping");
	}
	private void updateDB(IStorage targetStorage) {
		PreparedStatement stmtSysObject = null;
		PreparedStatement stmtContent= null;
		MongoCursor<Document> cursor = null;
		int count = 0;

		try {
			// Both statements come from the target store, which defines their parameter order.
			stmtSysObject = _conn.prepareStatement(targetStorage.getSysObjectStmt());
			stmtContent=_conn.prepareStatement(targetStorage.getContentStmt());
			FindIterable<Document> docs = loadColl.find(new Document("status", "extracted")).noCursorTimeout(true);
			cursor = docs.iterator();
			for (Iterator<Document> iterator = cursor; iterator.hasNext();) {
				Document doc = iterator.next();
			// The content statement takes the storage ID, the new ID and the decrypted content
			// object ID.
			stmtContent.setString(1, targetStorage.getStorageID());
			stmtContent.setString(2, doc.getString("newId"));
			stmtContent.setString(3, decrypt(doc.getString("ID1")));
			
			stmtContent.addBatch();
			String rendition = doc.getString("rendition");
			// Only rows whose rendition is null or "0" also update the sysobject, pointing it at
			// the target store name.
			if (rendition == null || rendition.equals("0")) {
				stmtSysObject.setString(1, getTargetStore());
				stmtSysObject.setString(2, decrypt(doc.getString("ID2")));			
				stmtSysObject.addBatch();
			}
			// Each processed record is marked "updated", so a later run selecting "extracted"
			// skips it.
			writesLoad.add(new UpdateOneModel<>(new Document("_id", doc.getObjectId("_id")),
					new Document("$set", new Document("status", "updated"))));
			count++;
			// JDBC batches are executed and committed before the matching MongoDB status updates
			// are written.
			if (count >= getBatchSize()) {
				lgr.info("committing changes to db for " + count + " records");
				stmtContent.executeBatch();
				stmtSysObject.executeBatch();
				_conn.commit();
				loadColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));
				writesLoad.clear();
				count = 0;
			}
		}
			if (count > 0) {
				lgr.info("committing changes to db for " + count + " records");
				stmtContent.executeBatch();
				stmtSysObject.executeBatch();
				loadColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));
				writesLoad.clear();
				_conn.commit();
				count = 0;

			}
		} catch (Exception exe) {
			// Rollback discards only the JDBC changes since the last commit; batches committed
			// earlier stay applied, along with their MongoDB status updates.
			if (_conn != null) {
				try {
					_conn.rollback();
					if (stmtContent != null)
						stmtContent.clearParameters();
					if (stmtSysObject != null)
						stmtSysObject.clearParameters();
				} catch (SQLException e) {
					lgr.error(e.getMessage());
					e.printStackTrace();
				}
			}
			lgr.error(exe.getMessage());
			exe.printStackTrace();
		} finally {
			try {
				if (cursor != null)
					cursor.close();
				if (stmtContent != null)
					stmtContent.close();
				if (stmtSysObject != null)
					stmtSysObject.close();
			} catch (SQLException e) {
				lgr.error(e.getMessage());
			}
		}
		
	}

	private void initThreadPoolLimit() {
		// For 4 threads: the first queue check comes after 6 submissions, and waiting happens
		// while more than 8 tasks are queued.
		_loadLimitCounter = getThreadCount() + (getThreadCount() / 2);
		_throttleReloadLimit = getThreadCount() * 2;
	}

	private void submitDatabaseUpdater(IStorage targetStorage) {
		try {
			dbTask++;
			_thread.submit(new DatabaseMigrationExecutor(targetStorage, this));
		} catch (Exception exe) {
			lgr.error(exe.getMessage());
		}
	}

	/**
	 * After _loadLimitCounter, pause for the pool to run down to
	 * _throttleReloadLimit to make sure not too much session's stored in the
	 * PoolExecutor's queue.
	 */
	private void submitMigrate(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload,
			InputParameters params) {
		try {
			_threadPool.submit(new StoreMigrationExecutor(sourceStorage, targetStorage, payload, params, loadColl));
			// After a pause the counter restarts at the thread count, so with 4 threads the next
			// check comes 4 submissions later. The queue size counts only waiting tasks, not
			// running ones.
			_loadLimitCounter--;
			if (_loadLimitCounter == 0)

			{
				lgr.info("Load limit reached, pausing for queue to empty");
				int qs = _threadPool.getQueue().size();
				while (qs > _throttleReloadLimit)
				// sleep for a bit to allow queue to clear
				{
					lgr.info("Queue size: " + qs);
					// Polls every 5 seconds; an interrupt ends the wait through the catch, which
					// only logs it.
					Thread.sleep(5000);

					qs = _threadPool.getQueue().size();

				}
				lgr.info("Queue down to reload limit, reloading tasks: " + getThreadCount());
				_loadLimitCounter = getThreadCount();
			}
		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
		}

	}
	private void submitContentCompare(IStorage targetStorage, ArrayList<CopyParams> payload,
			InputParameters params) {
		try {
			// Same throttle as submitMigrate but with ComparisionExecutor tasks and 2-second
			// polls.
			_threadPool.submit(new ComparisionExecutor(targetStorage, payload, params, loadColl));
			_loadLimitCounter--;
			if (_loadLimitCounter == 0)

			{
				lgr.info("Load limit reached, pausing for queue to empty");
				int qs = _threadPool.getQueue().size();
				while (qs > _throttleReloadLimit) {
					lgr.info("Queue size: " + qs);
					Thread.sleep(2000);

					qs = _threadPool.getQueue().size();

				}
				lgr.info("Queue down to reload limit, reloading tasks: " + getThreadCount());
				_loadLimitCounter = getThreadCount();
			}
		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
		}

	}
	// Looks up the file extension for a format in the settings file, caching the result
	private String getExtension(String format) {
		// Only found mappings are cached, so a format missing from the settings file is looked up
		// and warned about on every row that uses it.
		if (extensionMap.containsKey(format)) {
			return extensionMap.get(format);
		} else {

			if (getSettingFiles() != null) {
				Properties settingFile = getSettingFiles();
				if (settingFile.containsKey("format." + format)) {
					String ext = settingFile.getProperty("format." + format);
					extensionMap.put(format, ext);
					return ext;
				} else {
					lgr.warn("Properties file doesnt have mapping for format: " + format);
					// An unmapped format yields an empty extension, which is then passed to
					// getDctmPath.
					return "";
				}
			} else {
				lgr.error("Extension mapping file not provided");
			}
		}

		return "";
	}

	// waits for file copy process to complete after all sessions are complete.
	private void waitForFileCopyCompletion() {

		// Compares the pool's completed-task count with the number of submissions; an interrupt is
		// logged and the loop keeps waiting.
		while (_threadPool.getCompletedTaskCount() < taskCount)

		{
			lgr.info("Waiting for " + (taskCount - _threadPool.getCompletedTaskCount()) + " copy tasks to complete "+"(total = "+
					taskCount +")");
			// sleep for a bit to allow queue to clear
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for copy threads to close");
			}
		}
	}

	private void waitForDBUpdateComplete() {
		// dbTask is 1 in full mode, so this waits for the single updater task, polling every 10
		// seconds.
		while (_thread.getCompletedTaskCount() < dbTask)

		{
			lgr.info("Waiting for " + (dbTask - _thread.getCompletedTaskCount()) + " db update tasks to complete "+"(total = "+
					dbTask+")");
			// sleep for a bit to allow queue to clear
			try {
				Thread.sleep(10000);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for db threads to close");
			}
		}
	}
}
