/*
 * Compares stored content between a source and a target storage after migration and reports the
 * outcome. run reads every document in the Mongo load collection whose status equals the
 * configured copy status and looks up each one's old object ID through JDBC. It groups the records
 * into batches and hands each batch to an executor for the source store type on a fixed thread
 * pool. Submission is throttled against the pool queue, and run polls until the completed-task
 * count reaches the submitted count. Only after that does it build a text summary and a CSV from
 * the hash_result collection.
 */
package com.weldero.monorail.util;

import com.filepool.fplibrary.FPLibraryException;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.opencsv.CSVWriter;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.common.S3Metadata;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

public class S3TargetDataValidator extends InputParameters{

	private static final Logger lgr = Logger.getLogger(S3TargetDataValidator.class);
	private static final String oldTableNameKey = "src.id.tablename";
	private static final String oldIdFieldKey = "src.id.tablefield";
	
	private Connection _conn = null;
	private ThreadPoolExecutor _threadPool;
	/**
	 * Submissions left before the queue is checked again; waitToFreeUpQueue counts it down and
	 * resets it.
	 */
	private int _loadLimitCounter;
	/**
	 * Queue size at or above which submission pauses; it also sets how many submissions are
	 * allowed after a pause.
	 */
	private int _throttleReloadLimit;
	/**
	 * Number of batches handed to the pool; waitForFileCopyCompletion compares it with the pool's
	 * completed-task count.
	 */
	private int taskCount = 0;
	
	private IStorage sourceStorage =  null;
	private IStorage targetStorage =  null;
	
	/**
	 * Read from the storage parameter file and spliced directly into the SQL text of
	 * getOldObjectId.
	 */
	private String oldIdTableName = null;
	private String oldIdField = null;
	
	private MongoDatabase _mdb = null;
    MongoCollection<Document> loadColl = null;
    MongoCollection<Document> hashResultColl = null;

	/**
	 * parseParameter has to run before any getter inherited from InputParameters returns
	 * configured values.
	 */
	public S3TargetDataValidator(String[] args) {
		super.parseParameter(args);
	}

	public static void main(String[] args) {
		
		S3TargetDataValidator s3Validator = new S3TargetDataValidator(args);
		s3Validator.run();

	}
	

	public void run() {
		try {
			lgr.info("------------------------ Data validation of source and target storages  -------------------------");
			initMongoDb();
			initThreadPoolLimit();		
			
			// The pool has threadCount workers and an unbounded queue, so waitToFreeUpQueue is
			// what limits how many batches wait in memory.
			_threadPool = (ThreadPoolExecutor) Executors
					.newFixedThreadPool(getThreadCount());
			Class.forName(getTargetJdbcDriver());
			_conn = DriverManager.getConnection(getTargetJdbcConnection(),
					getTargetJdbcUsername(),
					decryptPassword(getTargetJdbcPassword()));
			// The connection has to exist before getStorage runs, because NAS storage is
			// initialised with it.
			_conn.setAutoCommit(false);
			
			//get src id table and id field
			oldIdTableName = getStorageParamFile().getProperty(oldTableNameKey);
			oldIdField =  getStorageParamFile().getProperty(oldIdFieldKey);
			
			//create the storage objects for src and trg
			sourceStorage 	= getStorage(getSourceStore(), "src");
			targetStorage 	= getStorage(getTargetStore(),"trg");
			
			// load all metadata with the configured copy status
			FindIterable<Document> docs = loadColl.find(new Document(
					"status", getCopyStatus()))
					.noCursorTimeout(true);
			
			//call the storage compare hash methods with the required parameters
			ArrayList<S3Metadata> payload = new ArrayList<S3Metadata>();
			// The cursor was opened with no timeout, so the server will not reap it;
			// try-with-resources closes it even when a record throws.
			try (MongoCursor<Document> cursor = docs.iterator()) {
			for (Iterator<Document> iterator = cursor; iterator
					.hasNext();) {
				// ID2 is stored encrypted; its decrypted value is the r_object_id used for the
				// old-ID lookup and is decrypted again for the metadata object.
				Document doc = iterator.next();
				
				//get old Document ID
				String oldObjectId = getOldObjectId(EncryptionUtils.decrypt(doc
						.getString("ID2")));
				
				//make an object with all the required parameters
				S3Metadata d3Data = new S3Metadata(doc
						.getString("oldId"), oldObjectId, doc
						.getString("newId"), EncryptionUtils
						.decrypt(doc.getString("ID2")),
						doc.getString("format"));
				payload.add(d3Data);
				// The test is > rather than >=, so each full batch holds batchSize + 1 records;
				// with a batch size of 100, a batch is submitted when the 101st record is added.
				if (payload.size() > getBatchSize()) {
					submitToThreadPool(payload);
					payload = new ArrayList<S3Metadata>();
				}
			}
			}
			// submit remaining for processing
			if (payload.size() > 0) {
				// Any trailing partial batch goes out here; a batch size larger than the result
				// set means this is the only submission.
				submitToThreadPool(payload);
			}

			// wait for all the thread completion
			waitForFileCopyCompletion();
			// This is the normal-path shutdown once every task has finished; the finally block's
			// shutdownNow covers the failure path.
			_threadPool.shutdown();

			//generate the report
			generateReport();
			
			lgr.info("-------------------------- Validation Completed ----------------------------");
		} catch (Exception e) {
			// Errors are logged and not rethrown, so main returns normally even when validation
			// stopped partway.
			lgr.error(e);
			e.printStackTrace();
		} finally {
			try {
				if (_threadPool != null) {
					_threadPool.shutdownNow();
				}
				if (sourceStorage != null) {
					sourceStorage.deInit();
				}
				if (targetStorage != null) {
					targetStorage.deInit();
				}
				// The JDBC connection is closed only when the source store is not "NAS".
				if (!getSourceStore().equals("NAS") && _conn != null) {
					_conn.close();
				}
			} catch (FPLibraryException e) {
				lgr.error(e);
				e.printStackTrace();
			} catch (SQLException e) {
				lgr.error(e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * generate validation report
	 */
	private void generateReport() {
		// Both report files go to the working directory under fixed names and are overwritten on
		// each run. The summary is written first, so an IOException from it also skips the CSV.
		try (CSVWriter writer = new CSVWriter(new FileWriter("HashComparisionReport_PostMigration.csv"))) {
			createTextSummaryReport();
			List<String[]> list = new ArrayList<String[]>();
		
			// Only documents with a SourceId are reported; S3ValidationExecutor's documents, keyed
			// by S3Path, are excluded. run never clears hash_result, so rows left by earlier runs
			// are included too.
			FindIterable<Document> docs = hashResultColl.find(new Document("SourceId", new Document("$exists", true))).noCursorTimeout(true);
			writer.writeNext(new String[] { "Source ID", "Source Path", "Source Hash", "Target ID", "Target Path", "Target Hash", "IsMatching" });
		
			for (Iterator<Document> iterator = docs.iterator(); iterator.hasNext();) {
				Document doc = iterator.next();

				String[] arr = new String[] {doc.getString("SourceId") ,doc.getString("SourcePath") ,doc.getString("SourceHash"),doc.getString("TargetId") ,doc.getString("TargetPath") ,
						doc.getString("TargetHash") , doc.getBoolean("IsMatching") ? "YES" :"NO"};
				// All rows are held in memory and written in one writeAll call.
				list.add(arr);
			}
			writer.writeAll(list);
		} catch (IOException e) {
			lgr.error("Unable to generate repost after hash comparision",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a summary txt file
	 * @throws IOException
	 */
	private void createTextSummaryReport() throws IOException {
		
		//get no of documents from hash result
		long totalDocuments = hashResultColl.count(new Document("SourceId", new Document("$exists", true)));
		// Failures are simply total minus matching, so a row counts as a failure when either hash
		// is "NA" or the hashes differ.
		long totalSuccess = hashResultColl.count(new Document("SourceId", new Document("$exists", true)).append("IsMatching", true));
		long failures = totalDocuments-totalSuccess;
		
		PrintWriter wr = new PrintWriter(new FileWriter("ComparisonSummaryReport_PostMigration.txt"));
		wr.println("---------------------------------");
		wr.println("Storage Comparison Summary Report");
		wr.println("---------------------------------");
		wr.println("");
		wr.println("");
		wr.println("----------------   --------------     ----------");
		wr.println("Total Documents     Hash Matching      Failures ");
		wr.println("----------------   --------------     ----------");
		// Each count is padded with spaces and cut to a fixed width to line up under the header;
		// for example, 1234 becomes "1234" followed by 16 spaces, filling 20 columns.
		wr.print(((totalDocuments + "                                    ").substring(0, 20)) + ((totalSuccess + "                         ").substring(0, 19)) + failures);
		wr.println("");
		wr.println("");
		wr.println("----------------------------------");
		wr.flush();
		wr.close();
	}

	/**
	 * Submit the batch of file to the thread
	 * @param payload
	 */
	private void submitToThreadPool(ArrayList<S3Metadata> payload) {
		// A store name other than these two submits nothing and leaves taskCount unchanged, so
		// that batch is silently skipped.
		if (getSourceStore().equals("AMAZONS3")) {
			sumbitToCompareAWS(payload);
		} else if (getSourceStore().equals("NAS")) {
			sumbitToCompareNAS(payload);
		}
		
	}
	
	/*
	 * Submits a NAS compare task for the batch
	 */
	private void sumbitToCompareNAS(ArrayList<S3Metadata> payload) {
		try {
			// taskCount is raised before submit, so the completion wait expects this batch even if
			// submit throws.
			taskCount++;
			_threadPool.submit(new NASTargetValidationExecutor(payload,
					sourceStorage,targetStorage, hashResultColl, this));
			waitToFreeUpQueue();

		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
		}
	}
	

	/*
	 * Depending on the store name create the storage object from IStorage
	 */
	private IStorage getStorage(String storeName, String type)
			throws Exception {
		// An unrecognised store name returns null; only the finally block in run checks for null.
		IStorage storage = null;
		if (storeName.equals("AMAZONS3")) {
			storage = new AmazonS3();
			((AmazonS3) storage).initAWSS3WithType(getStorageParamFile(), this,type);
		} else if (storeName.equals("NAS")) {
			storage = new NAS();
			((NAS) storage).initNASWithType(this, _conn,type);
		}
		return storage;
	}

	/**
	 * Based on the newDocument ID get the old ID
	 * @param newId
	 * @return
	 */
	private String getOldObjectId(String newId) {
		String oldId  = "";
		try {
			// The schema value is prepended to the table name with no separator added, so it has
			// to carry its own.
			String sqlStore = "select "+oldIdField+" from "+getDbSchema()+oldIdTableName+" where r_object_id = ?";
			try (PreparedStatement stmt  = _conn.prepareStatement(sqlStore)) {
				stmt.setString(1, newId);
				ResultSet rsStore = stmt.executeQuery();
				// Only the first matching row is used; the result is "" when there is no row or
				// the query fails.
				if (rsStore.next()){
					oldId =  rsStore.getString(1);
				}
			}
		} catch (SQLException e) {
			lgr.error("Error when tried to fetch the source object ID for: "+newId + "" ,e);
			e.printStackTrace();
		}
		return oldId;
	}

	private void sumbitToCompareAWS(ArrayList<S3Metadata> payload) {
		try {
			taskCount++;
			_threadPool.submit(new S3TargetValidationExecutor(payload,
					sourceStorage,targetStorage, hashResultColl, this));
			waitToFreeUpQueue();
		} catch (Exception exe) {
			lgr.error(exe.getMessage(), exe);
		}
	}

	private void waitToFreeUpQueue() {
		try {
			// With threadCount 4, the counter starts at 8, so a check happens after 8 submissions.
			// If the queue then holds 5, the method returns at once and sets the counter to 8 - 5
			// = 3.
			_loadLimitCounter--;
			if (_loadLimitCounter == 0) {
				lgr.info("Load limit reached, pausing for queue to empty");

				int qs = _threadPool.getQueue().size();
				// This polls every 5 s while the queue holds at least the reload limit, so the
				// caller's thread blocks here.
				while (qs >= _throttleReloadLimit) {
					lgr.info("Queue size: " + qs);
					Thread.sleep(5000L);
					qs = _threadPool.getQueue().size();
				}

				lgr.info("Queue down to reload limit, reloading tasks: "
						+ getThreadCount());
				_loadLimitCounter = _throttleReloadLimit - qs;
			}
		} catch (InterruptedException e) {
			lgr.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Creates connection to mongoDB
	 * @throws UnknownHostException
	 */
	private void initMongoDb() throws UnknownHostException {
		
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(getMongoHost(),
				getMongoPort(), getMongoUser(),
				decryptPassword(getMongoPassword()));
		_mdb =_mongoClient.getDatabase(getMongoDB());
		loadColl = _mdb.getCollection("load"); 
		hashResultColl = _mdb.getCollection("hash_result");
	}
	
	private void initThreadPoolLimit() {
		// Both values start at twice the thread count, which lets the first 2 × threadCount
		// batches go in before any check.
		_loadLimitCounter = getThreadCount() * 2;
		_throttleReloadLimit = getThreadCount() * 2;
	}
	
	/**
	 * Polls every 5 s until every submitted task has completed. An interrupt is only logged, and
	 * the wait continues.
	 */
	private void waitForFileCopyCompletion() {
		while (_threadPool.getCompletedTaskCount() < taskCount) {
			System.out.println("Active Threads: " + _threadPool.getActiveCount());
			lgr.info("Waiting for "
					+ (taskCount - _threadPool
							.getCompletedTaskCount())
					+ " compare tasks to complete (total = " + taskCount
					+ ")");
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for copy threads to close");
			}
		}

	}

}
