package com.weldero.monorail.util;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.listener.AmazonS3ListernerDecompression;
import com.weldero.monorail.storage.AmazonS3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * 
 * Decompress files and upload into Amazon S3
 * Conditions for failures and success are handled.
 *
 */
public class DecompressFiles {

	private static final Logger lgr = Logger.getLogger(DecompressFiles.class);
	AmazonS3 awss3;
	List<CopyParams> failedFilesList;
	String decompressExePath;
	MongoCollection<Document> downloadedColl;
	MongoCollection<Document> updatedColl;
	/**
	 * Hash inserts queued for one decompressFiles call and flushed before it waits on uploads.
	 */
	List<WriteModel<Document>> writesLoad = new ArrayList<WriteModel<Document>>();
	
	// Constructor
	public DecompressFiles(String decompressPath, AmazonS3 aws, MongoCollection<Document> downloadedColl, MongoCollection<Document> updatedColl) {
		this.awss3 = aws;
		this.decompressExePath = decompressPath;
		// Synchronized because upload listeners add failures from transfer threads.
		this.failedFilesList = Collections.synchronizedList(new ArrayList<>());
		this.downloadedColl = downloadedColl;
		this.updatedColl = updatedColl;
	}

	// Decompress files method
	public List<CopyParams> decompressFiles(ArrayList<CopyParams> payload) throws InterruptedException {

		// Each call reports only its own failures
		this.failedFilesList = Collections.synchronizedList(new ArrayList<>());

		// Initializing S3 bucket and S3 Session
		String bucket     = awss3.getBucket();
		TransferManager manager = (TransferManager) awss3.getSession();

		// Counted down once per file, on failure or by the upload listener
        CountDownLatch doneSignal = new CountDownLatch(payload.size());

        long startTime = System.currentTimeMillis();

		for (CopyParams copyParams: payload) {
			try {
				// Temp paths for the downloaded and the decompressed file
		        String downloadPath = awss3.getTempPath()+"/"+copyParams.getContentObjectID()+"-aws.dat";
		        String decompressPath = awss3.getTempPath()+"/decompress-"+copyParams.getContentObjectID()+"-aws.dat";

		        // Downloading from S3 for decompression
				boolean isdownloadSuccess = downLoadContentFromAWS(downloadPath, copyParams.getNewID(), copyParams);

				// Skip decompression on download failures
				if (!isdownloadSuccess) {
					addToFailedList(copyParams);
					doneSignal.countDown();
					continue;
				}

				// Decompressing files
				boolean isDecompressSuccessful = ExecuteDecompress.decompress(decompressExePath, downloadPath, decompressPath, copyParams.getSize());

				// Skip upload on failed decompression
				if(isDecompressSuccessful) {

					File file = new File(decompressPath);
					File downloadFile = new File(downloadPath);

					// Adding Hash value of decompressed content to Mongo DB
					addHashToMongoDB(decompressPath, copyParams.getNewID());

			        // The upload runs asynchronously; its listener counts down the latch and
			        // records failures. It goes with the request, so it is attached before the
			        // transfer starts.
			        manager.upload(new PutObjectRequest(bucket, copyParams.getNewID(), file).withGeneralProgressListener(
			        		new AmazonS3ListernerDecompression(downloadFile, file, bucket+"/"+copyParams.getNewID(), copyParams, doneSignal, failedFilesList, true, true, updatedColl)));

				} else {
					new File(downloadPath).delete();
					new File(decompressPath).delete();
					addToFailedList(copyParams);
		        	doneSignal.countDown();
				}

			}catch(Exception e) {
				addToFailedList(copyParams);
		        doneSignal.countDown();
				lgr.error("Failure during decompression"+e.getMessage());
				e.printStackTrace();
			}
		}

        lgr.debug("Waiting for upload to be completed");

		// Flushes the queued hashes before waiting on uploads.
		insertIntoMongoDB();

		// Remove this line if you want to avoid awaiting complete download/upload cycle
        doneSignal.await();

        lgr.debug("Upload in Amazon S3 completed");

        long end = System.currentTimeMillis();
        // Success count is payload size minus failures, for example "Decompressed 8 files out of
        // 10. Failed count is 2".
        lgr.info("Decompressed "+(payload.size()-failedFilesList.size())+" files out of "+payload.size()+". Failed count is "+failedFilesList.size()+" in "+(end-startTime)+" ms");

        return failedFilesList;
	}


	// Inserting the collected hash values of decompressed files into MongoDB
	private void insertIntoMongoDB() {
		// Skipped when empty because the MongoDB driver rejects an empty bulk write. Unordered, so
		// one failed insert does not stop the rest.
		if(writesLoad.size() > 0) {
   			downloadedColl.bulkWrite(writesLoad, new BulkWriteOptions().ordered(false));

   			lgr.info("Documents inserted in mongoDB: "+writesLoad.size());
   			writesLoad.clear();
		}

	}


	/**
	 * Queues the checksum of the decompressed file for insertion into MongoDB
	 * @param decompressPath
	 * @param newID
	 */
	private void addHashToMongoDB(String decompressPath, String newID) {
		Document doc = new Document().append("S3Location", newID);
		doc.append("HashValue", ChecksumUtil.generateChecksum(decompressPath));
		writesLoad.add(new InsertOneModel<Document>(doc));
	}

	// Add to failed payload list and later update mongodb records
	private void addToFailedList(CopyParams copyParams) {
		// Same monitor the synchronized list uses, so adds from here and from listeners do not
		// interleave.
		synchronized (failedFilesList) {
        	failedFilesList.add(copyParams);
		}
	}


	// Download file from Amazon S3 method
	private boolean downLoadContentFromAWS (String filePath, String s3Location, CopyParams copy) {
        String bucket     = awss3.getBucket();
		TransferManager manager = (TransferManager) awss3.getSession();
        CountDownLatch doneSignal = new CountDownLatch(1);

        try {

        	File tempFile = new File (filePath);
	        List<CopyParams> failures = Collections.synchronizedList(new ArrayList<>());
	        manager.download(new GetObjectRequest(bucket, s3Location).<GetObjectRequest>withGeneralProgressListener(
	        		new AmazonS3ListernerDecompression(null, tempFile, bucket+"/"+s3Location, copy, doneSignal, failures, false, false, null)), tempFile);
	        doneSignal.await();

	        if(failures.size() > 0) {
	        	return false;
	        }

		} catch (Exception e) {
			e.printStackTrace();
			lgr.error("Failed to download content from S3: "+s3Location+":"+e.getMessage());
			return false;
		}

        return true;
	}
}
