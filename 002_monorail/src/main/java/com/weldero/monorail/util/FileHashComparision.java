/*
 * Selects "load" documents with the configured copy status and submits one HashComparisionExecutor
 * per document; each task checks a Centera clip against an S3 object and writes to "hash_result".
 * When the batch size is -1 every document is taken; otherwise a random sample of document
 * positions is drawn first. Both storage sessions are opened before the scan and closed in
 * finally. Submissions use the same taskCount and queue throttle as the other loaders: pause after
 * 1.5 × threads, resume when the queue is at most 2 × threads.
 */
package com.weldero.monorail.util;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.Centera;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * This class reads files in AmazonS3 and Centera Storage and compares
 * the hashing values
 * 
 *
 */
public class FileHashComparision extends InputParameters {
	
	/**
	 * Storage property key for the folder where each task writes its temporary downloads.
	 */
	private static String TEMP_PATH_KEY = "trg.amazons3.tempFolderPath";
	
	private static final Logger lgr = Logger.getLogger(FileHashComparision.class);
	
	private ThreadPoolExecutor _threadPool;
	
	private int _loadLimitCounter, _throttleReloadLimit,taskCount=0;
	
	private MongoDatabase _mdb = null;
	MongoCollection<Document> loadColl = null;
	MongoCollection<Document> hashResultColl = null;
	
	public FileHashComparision(String[] args){
		super.parseParameter(args);
	}
	
	public static void main(String[] args) {
		FileHashComparision fileCompare = new FileHashComparision(args);
		fileCompare.run();
	}
	
	public void run(){
			Centera cent = null;
			AmazonS3 awss3 = null;
		try{
			initMongoDb();
			initThreadPoolLimit();
			_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.getThreadCount());
			
			String decompressExe=getStorageParamFile().getProperty("src.decompress.exe.path");
			String tempPath =	getStorageParamFile().getProperty(TEMP_PATH_KEY);
			
			//STORAGE INITIALIZATION
			cent=new Centera();
			cent.initCentera(getStorageParamFile(), this);
			awss3=new AmazonS3();
			awss3.initAWSS3(getStorageParamFile(), this);
			
			Random rnd = new Random();
			HashSet<Integer> randomNum = new HashSet<>();
			// Here the batch size is the sample size, not a batch length; -1 selects every
			// document.
			int countCheck=this.getBatchSize();
			int totalCount = (int) loadColl.count(new Document("status", getCopyStatus()));
			// A totalCount of 0 makes the bound 0, so nextInt(0) is never reached. Any negative
			// value other than -1 also skips the draw, and then no document is selected at all.
			if (countCheck != -1) {
				// randomNum is a set, so repeated draws are ignored and the loop runs until
				// countCheck distinct positions are held, or every matching document's.
				while (randomNum.size() < Math.min(countCheck, totalCount)) {
					// Draws positions 0 to totalCount - 1. With countCheck 3 and 10 documents the
					// set might end as {1, 4, 8}, and only the 2nd, 5th and 9th scanned documents
					// are compared.
					int number = rnd.nextInt(totalCount);
					randomNum.add(number);
				}
			}
			
			//reading from MongoDb
			FindIterable<Document> docs = loadColl.find(new Document("status", getCopyStatus())).noCursorTimeout(true);
			// count is the 0-based position of each document in the status-filtered scan, checked
			// against the drawn numbers.
			int count = 0;
			try (MongoCursor<Document> cursor = docs.iterator()) {
			for (Iterator<Document> iterator = cursor; iterator.hasNext();) {
				Document doc = iterator.next();
				if(countCheck==-1||randomNum.contains(count)){
					// newId is the S3 key and oldId the clip ID. The decrypted ID1 is the content
					// ID that names the task's temp files and result document.
					submitCompare(awss3, cent, doc.getString("newId"), doc.getString("oldId"), tempPath, EncryptionUtils.decrypt(doc.getString("ID1")),decompressExe);
				}
				count++;
			}
			}
			
			waitForFileCopyCompletion();
			_threadPool.shutdown();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			try {
				// Centera is closed before S3; an exception from the first deInit skips the
				// second.
				if (cent != null) cent.deInit();
				if (awss3 != null) awss3.deInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With 4 threads this allows 6 submissions before the first pause and resumes once 8 or fewer
	 * tasks are queued.
	 */
	private void initThreadPoolLimit(){
		_loadLimitCounter = this.getThreadCount() +  this.getThreadCount()/2;
		_throttleReloadLimit = this.getThreadCount() * 2;
	}
	
	private void waitForFileCopyCompletion(){
		
		// Completed count includes tasks that threw, so failed comparisons still let the loop end.
		while (_threadPool.getCompletedTaskCount() < this.taskCount){
			System.out.println("Active Threads: " + _threadPool.getActiveCount());
			lgr.info("Waiting for " + (this.taskCount - _threadPool.getCompletedTaskCount()) + " compare tasks to complete (total = " + this.taskCount + ")");
			
			try {
				Thread.sleep(5000);	
			} catch (InterruptedException intexc){
				lgr.info("Interruption waiting for copy threads to close");
			}
		}
		
	}
	
	private void submitCompare(AmazonS3 awss3, Centera cent, String s3Location, String clipID, String tempPath, String contentID,String decompressionExe) {
		try {
			this.taskCount++;
			// One task per selected document; every task writes to the same hash_result
			// collection.
			_threadPool.submit(new HashComparisionExecutor(awss3, cent, s3Location, clipID, tempPath, hashResultColl,contentID,decompressionExe));
			_loadLimitCounter--;
			// Reached first after 1.5 × threads submissions, then after every threads further
			// ones; the sleep polls every 5 s.
			if (_loadLimitCounter == 0){
				lgr.info("Load limit reached, pausing for queue to empty");
				int qs = _threadPool.getQueue().size();
				while (qs > _throttleReloadLimit){
					lgr.info("Queue size: " + qs);
					Thread.sleep(5000);
					qs = _threadPool.getQueue().size();
				}
				lgr.info("Queue down to reload limit, reloading tasks: " + this.getThreadCount());
				_loadLimitCounter = this.getThreadCount();
			}
			
		} catch (Exception exe){
			// A rejected submit or an interrupted sleep is logged, and that document is skipped.
			lgr.error(exe.getMessage(), exe);
		}
	}
	
	private void initMongoDb() throws UnknownHostException {
		
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(this.getMongoHost(), this.getMongoPort(), this.getMongoUser(), this.decryptPassword(this.getMongoPassword()));
		
		_mdb = _mongoClient.getDatabase(this.getMongoDB());
		this.loadColl = _mdb.getCollection("load");
		this.hashResultColl = _mdb.getCollection("hash_result");
		
	}

}
