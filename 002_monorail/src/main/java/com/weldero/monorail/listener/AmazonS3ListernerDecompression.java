package com.weldero.monorail.listener;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.mongodb.client.MongoCollection;
import com.weldero.monorail.common.CopyParams;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Listener class to hold the status of the transfer and record the new
 * location in MongoDB.
 */
public class AmazonS3ListernerDecompression implements ProgressListener {
	/**
	 * Initialize Log.
	 */
	private static final Logger log = Logger.getLogger(AmazonS3ListernerDecompression.class);
	
	/**
	 * CountDownLatch counted down when the transfer completes or fails.
	 */
	CountDownLatch doneSignal;
	
	/**
	 * Decompressed file.
	 */
	File f;
	
	/**
	 * Downloaded file.
	 */
	File df;
	
	/**
	 * Target of the transfer.
	 * AWS S3 and folder location.  
	 */
	String target;
	
	/**
	 * List to hold failed files.
	 */
	List<CopyParams> failedFilesList;
	
	
	boolean isUpload;
	
	boolean isTempFile;
	
	String message;

	/** CopyParams holds the parameters required for copying the parameteres */
	CopyParams copyParams;
	
	/** MongoDB Collection to hold details for copied files */
	MongoCollection<Document> updatedColl;

	/**
	 * Default constructor of the class.
	 * 
	 * @param downloadedFile Downloaded file.
	 * @param decompressedFile Decompressed file.
	 * @param target:
	 *            target in s3
	 * @param copyParams parameters of the copied file
	 * @param doneSignal: countdownlatch
	 * @param failedFilesList list to hold failed files
	 * @param isUpload true for upload, false for download
	 * @param isTempfile true if the files are to be deleted after completion
	 * @param updatedColl collection to record the new location, may be null
	 */
	public AmazonS3ListernerDecompression(File downloadedFile, File decompressedFile,
			String target, CopyParams copyParams, CountDownLatch doneSignal,
			List<CopyParams> failedFilesList, boolean isUpload, boolean isTempfile,
			MongoCollection<Document> updatedColl) {
		this.f = decompressedFile;
		this.df = downloadedFile;
		this.target = target;
		this.doneSignal = doneSignal;
		this.failedFilesList = failedFilesList;
		this.isUpload = isUpload;
		this.copyParams = copyParams;
		this.isTempFile = isTempfile;
		// The message is used only in log text; isUpload has no other effect in this class.
		this.message = isUpload ? "Upload" : "Download";
		this.updatedColl = updatedColl;
	}

	/**
	 * Automatically called by AWS. Logs the events progress. If it is a
	 * complete deletes the temp file if created.
	 */
	public void progressChanged(ProgressEvent progressEvent) {
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_STARTED_EVENT && log.isDebugEnabled()) {
			log.debug("Started to " + message + ": " + f.getAbsolutePath() + " <-> " + target);
		}
		
		// The latch is counted down once per transfer, on completion or on failure; other event
		// types are ignored. The waiting thread must size the latch to the number of transfers.
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
			if(log.isDebugEnabled()) {
				log.debug("Completed " + message + ": " + f.getAbsolutePath() + " <-> " + target);
			}
			
			// Both temp files are deleted only after a successful transfer; after a failure they
			// stay on disk.
			if (isTempFile) {
				if (f.exists()) {
					f.delete();
				}

				if (df.exists()) {
					df.delete();
				}
			}
			
			try {
			// Record the new location in the updated collection
			if (updatedColl != null) {
				// The record is inserted before countDown, so a thread waiting on the latch sees
				// it once await returns.
				Document doc = new Document().append("S3Location", copyParams.getNewID());
				updatedColl.insertOne(doc);
			}
			} finally {
			doneSignal.countDown();
			}
		}
		
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT) {
			log.error("Failed to " + message + ": " + f.getAbsolutePath() + " <-> " + target);
			if (failedFilesList != null) {
				// Callbacks for different transfers can run on different threads and share this
				// list. Readers should lock on the same list.
				synchronized (failedFilesList) {
					failedFilesList.add(copyParams);
				}
			}
			doneSignal.countDown();
		}
	}
}
