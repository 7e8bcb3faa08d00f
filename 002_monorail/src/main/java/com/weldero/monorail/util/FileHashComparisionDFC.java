/*
 * Feeds HashComparisionExecutorDFC tasks with batches of CopiedValues, and getMode picks one of
 * two inputs. In source mode it reads "load" documents with the configured copy status. It keeps
 * all of them, or a random sample of getFetchSize positions, with decrypted ID1 and ID2 and the
 * size. In target mode it reads every "hash_result_dfc" document and carries its ContentID,
 * ObjectID and SourceHash. Any other mode submits nothing, so taskCount stays 0 and the wait
 * returns at once. Submissions share the taskCount and queue throttle used by the other loaders.
 */
package com.weldero.monorail.util;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.InputParameters;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * This class reads content entries from MongoDB and submits them in
 * batches to HashComparisionExecutorDFC tasks, in source or target mode
 * 
 *
 */
public class FileHashComparisionDFC extends InputParameters {
	
	private static final Logger lgr = Logger.getLogger(FileHashComparisionDFC.class);
	
	private ThreadPoolExecutor _threadPool;
	
	private int _loadLimitCounter, _throttleReloadLimit,taskCount=0;
	
	private MongoDatabase _mdb = null;
	MongoCollection<Document> loadColl = null;
	MongoCollection<Document> hashResultColl = null;
	
	public FileHashComparisionDFC(String[] args){
		super.parseParameter(args);
	}
	
	public static void main(String[] args) {
		FileHashComparisionDFC fileCompare = new FileHashComparisionDFC(args);
		fileCompare.run();
	}
	
	public void run(){
		try{
			initMongoDb();
			initThreadPoolLimit();
			_threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.getThreadCount());
			
			Random rnd = new Random();
			HashSet<Integer> randomNum = new HashSet<>();
			// In this class the batch size only sets batch length; the sample size comes from
			// getFetchSize.
			int batchSize = this.getBatchSize();
			if (this.getMode().equals(InputParameters.SOURCE_MODE)) {
				int countCheck = this.getFetchSize();
				// With no matching documents the draw bound is 0 and the loop is skipped. A
				// negative fetch size other than -1 selects nothing.
				int totalCount = (int) loadColl.count(new Document("status", getCopyStatus()));
				if (countCheck != -1) {
					// randomNum is a set, so the loop runs until countCheck distinct positions are
					// drawn, or every matching document's.
					while (randomNum.size() < Math.min(countCheck, totalCount)) {
						int number = rnd.nextInt(totalCount);
						randomNum.add(number);
					}
				}
				// reading from MongoDb
				FindIterable<Document> docs = loadColl.find(new Document("status", getCopyStatus())).noCursorTimeout(true);
				int count = 0;
				ArrayList<CopiedValues> payload = new ArrayList<>();
				try (MongoCursor<Document> iterator = docs.iterator()) {
				while (iterator.hasNext()) {
					Document doc = iterator.next();
					// count is the 0-based position in the status-filtered scan; -1 takes every
					// document.
					if (countCheck == -1 || randomNum.contains(count)) {
						// A missing size field becomes 0 instead of a NullPointerException on
						// unboxing.
						long fileSize = (doc.getLong("size") != null) ? doc.getLong("size") : 0;
						CopiedValues hashCompareValues = new CopiedValues();
						hashCompareValues.setObjId(EncryptionUtils.decrypt(doc.getString("ID1")));
						hashCompareValues.setSysObjId(EncryptionUtils.decrypt(doc.getString("ID2")));
						hashCompareValues.setCntSize(fileSize);
						payload.add(hashCompareValues);
						// Only selected documents fill the batch. With batch size 2 and 5 selected
						// documents, tasks get 2, 2 and then 1 entry after the loop.
						if (payload.size() >= batchSize) {
							submitCompare(payload);
							// A fresh list is needed because the submitted task keeps the previous
							// one.
							payload = new ArrayList<>();
						}
					}
					count++;
				}
				}
				if (payload.size() > 0)
					submitCompare(payload);
			} else if (this.getMode().equals(InputParameters.TARGET_MODE)) {
				// reading from MongoDb
				FindIterable<Document> docs = hashResultColl.find().noCursorTimeout(true);
				ArrayList<CopiedValues> payload = new ArrayList<>();
				for (Iterator<Document> iterator = docs.iterator(); iterator.hasNext();) {
					Document doc = iterator.next();
					CopiedValues hashCompareValues = new CopiedValues();
					hashCompareValues.setObjId(doc.getString("ContentID"));
					hashCompareValues.setSysObjId(doc.getString("ObjectID"));
					// SourceHash is carried in the newID field of CopiedValues for target-mode
					// tasks.
					hashCompareValues.setNewID(doc.getString("SourceHash"));
					payload.add(hashCompareValues);
					if (payload.size() >= batchSize) {
						submitCompare(payload);
						payload = new ArrayList<>();
					}
				}
				if (payload.size() > 0)
					submitCompare(payload);
			}

			waitForFileCopyCompletion();
			_threadPool.shutdown();
			
		}catch(Exception e){
			e.printStackTrace();
			// The failure is both printed and logged; run then returns without shutting the pool
			// down.
			lgr.error(e);
		}
	}
	
	private void initThreadPoolLimit(){
		// With 4 threads: first pause after 6 submissions, resume once 8 or fewer tasks wait.
		_loadLimitCounter = this.getThreadCount() +  this.getThreadCount()/2;
		_throttleReloadLimit = this.getThreadCount() * 2;
	}
	
	private void waitForFileCopyCompletion(){
		
		// Completed count includes tasks that ended by throwing.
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
	
	private void submitCompare(ArrayList<CopiedValues> payload) {
		try {
			this.taskCount++;
			// Each task owns its batch list and gets this instance plus the shared result
			// collection.
			_threadPool.submit(new HashComparisionExecutorDFC(payload, this, hashResultColl));
			_loadLimitCounter--;
			// Polls the queue every 5 s until it is at or below 2 × threads, then allows threads
			// more submissions.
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
			// A failed submit or interrupted sleep is logged, and that batch is dropped.
			lgr.error(exe.getMessage(), exe);
		}
	}
	
	private void initMongoDb() throws UnknownHostException {
		
		MongoClient _mongoClient = MongoDBUtil.getMongoClient(this.getMongoHost(), this.getMongoPort(), this.getMongoUser(), this.decryptPassword(this.getMongoPassword()));
		
		_mdb = _mongoClient.getDatabase(this.getMongoDB());
		this.loadColl = _mdb.getCollection("load");
		// Source and target modes both use this collection: tasks receive it, and target mode also
		// reads its input from it.
		this.hashResultColl = _mdb.getCollection("hash_result_dfc");
		
	}
}
