/*
 * Command-line tool that lists a source S3 bucket and checks each object whose key starts with a
 * configured prefix against a target bucket. Matching keys are grouped into batches, and each
 * batch is submitted to a fixed thread pool as an S3ValidationExecutor task, with submission
 * throttled on the queue size. After the listing, run waits until the pool's completed count
 * reaches the submitted count. It then writes a text summary and a CSV built from the hash_result
 * records that carry an S3Path field.
 */
package com.weldero.monorail.util;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.opencsv.CSVWriter;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.common.S3ValidationValues;
import com.weldero.monorail.storage.AmazonS3;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

public class S3ContentIntegrityValidator extends InputParameters {
	private static final Logger lgr = Logger.getLogger(S3ContentIntegrityValidator.class);
	
	private ThreadPoolExecutor _threadPool;
	/**
	 * Submissions left before the next throttle check. It starts at 1.5 times the thread count and
	 * is reset to the thread count after each check.
	 */
	private int _loadLimitCounter;
	/**
	 * Queue size the throttle waits to fall to: twice the thread count.
	 */
	private int _throttleReloadLimit;
	private int taskCount = 0;
	
	
	private AmazonS3 sourceAwss3 = null;
	private AmazonS3 targetAwss3 = null;
	
	private MongoDatabase _mdb = null;
	MongoCollection<Document> hashResultColl = null;
	
	private String folderStartsWith = null;
	
	public static void main(String[] args) {
		S3ContentIntegrityValidator s3Validator = new S3ContentIntegrityValidator(args);
		s3Validator.run();
	}
	
	public S3ContentIntegrityValidator(String[] args) {
		super.parseParameter(args);
	}
	
	public void run() {
		try {

			
			// The value returned by getCopyStatus serves as the key prefix that selects which
			// objects are checked.
			folderStartsWith = this.getCopyStatus();
			initMongoDb();
			initThreadPoolLimit();
			_threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(getThreadCount());
			
			sourceAwss3 = new AmazonS3();
			sourceAwss3.initAWSS3WithType(getStorageParamFile(), this, "src");
			
			targetAwss3 = new AmazonS3();
			targetAwss3.initAWSS3WithType(getStorageParamFile(), this, "trg");
			
			
			
			AmazonS3Client s3ClientSource =  this.sourceAwss3.getAWSCLinet();
			if(s3ClientSource != null) {
				
				final String bucketName = this.sourceAwss3.getBucket();
				final ListObjectsRequest listObjects = new ListObjectsRequest().withBucketName(bucketName);

				
				ObjectListing objList;
				// Each truncated page is handled inside the loop. The loop stops on the first page
				// that is not truncated, so that last page is handled after the loop. A bucket
				// with one page skips the loop body and is handled only below.
				for (objList = s3ClientSource.listObjects(listObjects); objList.isTruncated(); objList = s3ClientSource.listNextBatchOfObjects(objList)) {
				    List<S3ObjectSummary> objectSummaries = objList.getObjectSummaries();
					validateContent(objectSummaries);
				}
				List<S3ObjectSummary> objectSummaries = objList.getObjectSummaries();
				validateContent(objectSummaries);
			} else {
				lgr.error("Unable to create S3 Client to source S3, exiting application!");
			}

			// The pool is shut down only once every submitted task has completed.
			waitForFileCopyCompletion();
			_threadPool.shutdown();
			
			generateReport();
		} catch (Exception e) {
			lgr.error("Content integrity validation failed", e);
		}  finally {
			if(_threadPool != null) {
				_threadPool.shutdown();
			}
			if(sourceAwss3 != null) {
				sourceAwss3.deInit();
			}
			if(targetAwss3 != null) {
				targetAwss3.deInit();
			}
		}
	}
	
	private void generateReport() {
		// The CSV is opened before the summary is written, so an IOException from the summary
		// leaves an empty HashComparisionReport.csv in the working directory.
		try (CSVWriter writer = new CSVWriter(new FileWriter("HashComparisionReport.csv"))) {
			createTextSummaryReport();
			List<String[]> list = new ArrayList<String[]>();
			// Only records with an S3Path field are read; noCursorTimeout keeps the server cursor
			// open during a long read.
			FindIterable<Document> docs = this.hashResultColl.find(new Document("S3Path", new Document("$exists", true))).noCursorTimeout(true);
			writer.writeNext(new String[]{"S3 Path","Source Hash","Target Hash","IsMatching"});
			MongoCursor<Document> cursor = docs.iterator();
			while(cursor.hasNext()) {
				Document doc = cursor.next();
				String[] arr = new String[] {
						doc.getString("S3Path"),
						doc.getString("SourceHash"),
						doc.getString("TargetHash"),
						doc.getBoolean("IsMatching")?"YES":"NO"};
				// All rows are kept in memory and written with one writeAll call after the header.
				list.add(arr);
				
			}
			writer.writeAll(list);
		} catch (IOException e) {
			lgr.error("Unable to generate repost after hash comparision",e);
			e.printStackTrace();
		}
	}
	
	private void createTextSummaryReport() throws IOException {
		// Failures are this tool's documents (those with an S3Path) without IsMatching true.
		long totalDocuments = this.hashResultColl.count(new Document("S3Path", new Document("$exists", true)));
		long totalSuccess = this.hashResultColl.count(new Document("S3Path", new Document("$exists", true)).append("IsMatching",true));
		long failures = totalDocuments - totalSuccess;
		
		PrintWriter wr = new PrintWriter(new FileWriter("ComparisonSummaryReport.txt"));
		
		
		wr.println("---------------------------------");
		wr.println("Storage Comparison Summary Report");
		wr.println("---------------------------------");
		wr.println("");
		wr.println("");
		wr.println("----------------   --------------     ----------");
		wr.println("Total Documents     Hash Matching      Failures ");
		wr.println("----------------   --------------     ----------");
		// Each count is padded with spaces and cut to a fixed width, first 20 and then 19
		// characters, to line up under the headings; for example, 1500 becomes "1500" followed by
		// 16 spaces.
		wr.print((totalDocuments+"                                    ").substring(0, 20)+(totalSuccess+"                         ").substring(0,19)+failures);
		wr.println("");
		wr.println("");
		wr.println("----------------------------------");
		wr.flush();
		wr.close();
	}
	
	private void validateContent(List<S3ObjectSummary> objectSummaries) {
		lgr.info("Total tasks: "+this.taskCount);
		if(objectSummaries != null && objectSummaries.size() > 0) {
			ArrayList<S3ValidationValues> payload = new ArrayList<S3ValidationValues>();
			for(S3ObjectSummary objSummary:objectSummaries) {
				String path = objSummary.getKey();
				// Keys outside the prefix are skipped. With a batch size of 100 and 250 matching
				// keys on a page, tasks of 100, 100 and 50 keys are submitted; a batch never spans
				// two pages.
				if(path != null && path.startsWith(folderStartsWith)) {
					payload.add(new S3ValidationValues().setPath(path));
					if(payload.size() >= getBatchSize()) {
						submitToValidate(payload);
						payload = new ArrayList<S3ValidationValues>();
					}
					
				}
				
			}
			if(payload.size() > 0) {
				submitToValidate(payload);
			}
		}
	}
	
	private void waitForFileCopyCompletion() {
		// Polls every 5 seconds until every submitted task has completed. The remaining count is
		// submitted tasks minus completed ones.
		while(_threadPool.getCompletedTaskCount() < taskCount) {
			lgr.info("Waiting for " + (taskCount - _threadPool.getCompletedTaskCount()) 
						+ " copy tasks to complete (total = " + taskCount + ")");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException intexc) {
				lgr.info("Interruption waiting for copy threads to close");
			}
		}
	}
	
	private void submitToValidate(ArrayList<S3ValidationValues> payload) {
		try {
			// The count is raised before submit, so the wait loop counts this task even while it
			// is still queued.
			taskCount++;
			_threadPool.submit(new S3ValidationExecutor(payload, this.sourceAwss3, this.targetAwss3, this.hashResultColl,this));
			
			_loadLimitCounter--;
			// When the counter runs out, this thread blocks, polling every 5 seconds, until the
			// queue holds no more than the reload limit, then allows one thread count of further
			// submissions. With 4 threads, the first check comes after 6 submissions and waits
			// until at most 8 tasks are queued; later checks come after every 4 submissions.
			if(_loadLimitCounter == 0) {
				lgr.info("Load limit reached, pausing for queue to empty");
				int qs = _threadPool.getQueue().size();
				while(qs > _throttleReloadLimit) {
					lgr.info("Queue size: " + qs);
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
	
	private void initMongoDb() throws UnknownHostException{
		// The stored Mongo password is decrypted before connecting, and every submitted task is
		// given the hash_result collection.
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(getMongoHost(),getMongoPort(),getMongoUser(), decryptPassword(getMongoPassword()));
		_mdb = _mongoClient.getDatabase(getMongoDB());
		this.hashResultColl = this._mdb.getCollection("hash_result");
	}
	
	private void initThreadPoolLimit() {
		_loadLimitCounter = getThreadCount() + (getThreadCount()/2);
		_throttleReloadLimit = getThreadCount() * 2;
	}
}
