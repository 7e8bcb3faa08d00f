/*
 * Runs as a Callable that checks a payload batch against S3 object sizes through
 * FileSizeComparator. Every mismatched or missing entry is marked "failed" in a MongoDB
 * collection, matched on field ID1. That field holds the content object ID, encrypted unless the
 * encrypt.id property says false. Updates build up in writesLoad and are flushed as unordered bulk
 * writes of up to the configured batch size. Exceptions are logged, and call returns null in every
 * case.
 */
package com.weldero.monorail.engine;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.bson.Document;

public class ComparisionExecutor implements Callable<String> {

	private static final Logger lgr = Logger.getLogger(ComparisionExecutor.class);
	private IStorage targetStorage;
	private ArrayList<CopyParams> payload;
	private FileSizeComparator compareObj;
	private InputParameters params;
	private MongoCollection<Document> loadColl;
	/**
	 * Holds pending writes shared by updateStatusinMongoDB and mongoInsert, and is emptied after
	 * each successful flush.
	 */
	List<WriteModel<Document>> writesLoad = new ArrayList<>();
	private static final String ENCRYPT_ID = "encrypt.id";
	
	 public ComparisionExecutor(IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params, MongoCollection<Document> loadColl) {
	        this.targetStorage = targetStorage;
	        this.payload = payload;
	        this.params = params;
	        this.loadColl = loadColl; 
	    }
	
	@Override
	public String call() {
		List<CopiedValues> failedFilesList;
		try {
			compareObj = new FileSizeComparator();
			// The target must be AmazonS3, because the comparator casts it.
			failedFilesList = compareObj.compareFileSize(targetStorage,payload, params);
			updateStatusinMongoDB(failedFilesList,"failed");
			
		}catch(Exception e) {
			e.printStackTrace();
			lgr.error("Error in Thread: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * This method updates statuses in mongodb
	 */
	private void updateStatusinMongoDB(List<CopiedValues> failedFilesList,String status) {
		if(failedFilesList!=null && failedFilesList.size()>0) {
			for (CopiedValues obj : failedFilesList) {
					writesLoad.add(new UpdateOneModel<Document>(new Document("ID1", encrypt(obj.getObjId())),
							new Document("$set", new Document("status", status))));

					// With a batch size of 500 and 1200 failures, flushes happen at 500 and 1000,
					// and the last 200 are flushed after the loop.
					if (writesLoad.size() >= params.getBatchSize()) {
						lgr.info("Updating status in mongodb for " + writesLoad.size() + " records");
						mongoInsert();
					}

				}

			if (writesLoad.size() > 0) {
				mongoInsert();
			}
		}
	}
	 private void mongoInsert() {
	        // With ordered(false) the server keeps applying the remaining updates after one fails.
	        // If bulkWrite throws, clear is skipped and the exception reaches call's catch.
	        loadColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));
	        lgr.info("Documents updated in mongoDB: " + writesLoad.size());
	        writesLoad.clear();

	    }
	 private String encrypt(String string) {
			// "false" in any letter case disables encryption. A missing property or any other
			// value encrypts the ID.
			if("FALSE".equalsIgnoreCase(System.getProperty(ENCRYPT_ID))) {
				return string;
			}
			return EncryptionUtils.encrypt(string);
		}
	}
