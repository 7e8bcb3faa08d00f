/*
 * Reads the "load" documents whose status matches the configured copy status and turns each into a
 * CopyParams with decrypted ID1 and ID2. It hands them in batches to FileDecompressionExecutor
 * tasks on a fixed thread pool. run fixes the order: the collections and throttle counters are set
 * first, then the pool and the S3 wrapper are created, and plain files in the S3 temp folder are
 * deleted before any task is queued. submitDecompress and waitForFileCopyCompletion share
 * taskCount. Each submission raises it, and the wait compares it with the pool's completed count.
 */
package com.weldero.monorail.util;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * This class reads entries from the load collection and submits
 * them in batches to FileDecompressionExecutor tasks
 *
 */
public class FileDecompressionUtil extends InputParameters{
	
	private static final Logger lgr = Logger.getLogger(FileDecompressionUtil.class);
	
	public static final String DC_FAILED_STATUS = "decompressionfailed";
	
	private ThreadPoolExecutor _threadPool;
	
	/**
	 * _loadLimitCounter is how many more submissions may go in before the feed pauses.
	 * _throttleReloadLimit is the queue length the pause waits to fall to.
	 */
	private int _loadLimitCounter, _throttleReloadLimit;
	private int taskCount=0;
	
	private MongoDatabase _mdb = null;
	/**
	 * These collections are handed to every executor, so all tasks write through the same
	 * collection objects.
	 */
	MongoCollection<Document> loadColl = null;
	MongoCollection<Document> downloadedColl = null;
	MongoCollection<Document> updatedColl = null;
	
	public FileDecompressionUtil(String[] args){
		super.parseParameter(args);
	}
	
	public static void main(String[] args) {
		FileDecompressionUtil fd = new FileDecompressionUtil(args);
		fd.run();
	}
	
	public void run(){
		AmazonS3 awss3 = null;
		try{
			initMongoDb();
			initThreadPoolLimit();
			//setup multiple threads for decompression
			_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.getThreadCount());
			
			// Properties.getProperty returns null for a missing key, and that null is passed on to
			// every task unchanged.
			String decompressExe=getStorageParamFile().getProperty("src.decompress.exe.path");			
			awss3=new AmazonS3();
			awss3.initAWSS3(getStorageParamFile(), this);
			
			//clear the decompression folder before starting
			clearTempFolder(awss3.getTempPath());
			
			ArrayList<CopyParams> payload = new ArrayList<>();
//			gets the files from load collection
			FindIterable<Document> docs = loadColl.find(new Document("status", getCopyStatus())).noCursorTimeout(true);
			int count = 0;
			try (MongoCursor<Document> cursor = docs.iterator()) {
			for (Iterator<Document> iterator = cursor; iterator.hasNext();) {
				Document doc = iterator.next();
				CopyParams copyParams = new CopyParams(decrypt(doc.getString("ID1")), doc.getString("oldId"), doc.getString("newId"), doc.getString("format"),
						decrypt(doc.getString("ID2")),doc.getLong("size"));
				payload.add(copyParams);
				count++;
				// The batch is cut once it holds getBatchSize entries. With batch size 3 and 7
				// matching documents, tasks get 3, 3 and then 1 entry after the loop. A size of 0
				// or less makes every document its own task.
				if(count >= this.getBatchSize()){
					submitDecompress(payload, awss3, decompressExe);	
					// A new list is needed because the submitted task keeps the old one; clearing
					// it instead would empty that task's batch.
					payload = new ArrayList<>();
					count = 0;
				}
			}
			}
			// The remainder batch left after the loop; when the document count divides evenly,
			// count is 0 and nothing more is sent.
			if(count>0){
				submitDecompress(payload, awss3, decompressExe);
				lgr.info("Task Count: " + taskCount);
			}
			
			// This blocks until every submitted task has completed; shutdown then ends the pool.
			waitForFileCopyCompletion();
			_threadPool.shutdown();
			
		}catch(Exception e){
			// Any failure in setup, the scan or the wait ends run with a printed stack trace and
			// nothing is rethrown to main.
			e.printStackTrace();
		}finally {
			try {
				if (awss3 != null) awss3.deInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clear the working directory before execution
	 */
	private void clearTempFolder(String tempPath) {
		File directory = new File(tempPath);

		// listFiles returns null when the path is not a readable directory, so this throws
		// NullPointerException into run's catch before any task is queued. Subdirectories are left
		// in place and failed deletes are ignored.
		for(File file: Objects.requireNonNull(directory.listFiles())){
			if (!file.isDirectory())
				file.delete();
		}
		
	}

	private String decrypt(String value) {
		return EncryptionUtils.decrypt(value);
	}
	
	private void submitDecompress(ArrayList<CopyParams> payload,
			AmazonS3 awss3, String decompressExe) {
		try {
			// taskCount is raised before submit, so the wait loop counts this batch as expected
			// work.
			taskCount++;
			_threadPool.submit(new FileDecompressionExecutor(awss3, payload, decompressExe, loadColl, this, downloadedColl, updatedColl));
			_loadLimitCounter--;
			// After the first 1.5 × threads submissions the feed stops and polls the queue every 5
			// s until at most 2 × threads tasks wait. Then it allows threads more submissions
			// before checking again.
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
			// A failed submit or an interrupted sleep is logged; the batch is not retried.
			lgr.error(exe.getMessage(), exe);
		}
	} 
	
	private void initThreadPoolLimit(){
		// With 4 threads: the first pause comes after 4 + 2 = 6 submissions and lasts until the
		// queue holds 8 or fewer.
		_loadLimitCounter = this.getThreadCount() +  this.getThreadCount()/2;
		_throttleReloadLimit = this.getThreadCount() * 2;
	}
	
	/**
	 * Polls every 5 seconds until every submitted task has completed. An interrupt is logged and
	 * the wait goes on.
	 */
	private void waitForFileCopyCompletion(){
		
		// getCompletedTaskCount also counts tasks that ended by throwing, so a failed batch does
		// not hold the loop open.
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

	private void initMongoDb() throws UnknownHostException {

		// The stored password is decrypted before the client is built; the client is kept only
		// through the collections taken from it.
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(this.getMongoHost(), this.getMongoPort(), this.getMongoUser(), this.decryptPassword(this.getMongoPassword()));
		
		_mdb = _mongoClient.getDatabase(this.getMongoDB());
		this.loadColl = _mdb.getCollection("load");
		this.downloadedColl = _mdb.getCollection("downloaded_files");
		this.updatedColl = _mdb.getCollection("updated_files");
		
	}

}
