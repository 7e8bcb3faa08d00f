package com.weldero.monorail.listener;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.weldero.monorail.common.CopiedValues;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Listener class to hold the status of the upload and collect
 * the failed files.
 */
public class AmazonS3UploadListener implements ProgressListener {
	/**
	 * Initialize Log.
	 */
	private static final Logger log = Logger.getLogger(AmazonS3UploadListener.class);
	
	/**
	 * CountDownLatch counted down when the upload completes or fails.
	 */
	CountDownLatch doneSignal;
	
	/**
	 * File to be uploaded.
	 */
	File f;
	
	/**
	 * Target where the file is uploaded.
	 * AWS S3 and folder location.  
	 */
	String target;
	
	/**
	 * List to hold failed files.
	 */
	List<CopiedValues> failedFilesList;

	CopiedValues copiedValues;
	/**
	 * Overwritten by the constructor; the default only matters before construction completes.
	 */
	boolean isTempFile = false;

	/**
	 * Default constructor of the class.
	 * 
	 * @param file File to be uploaded.
	 * @param target:
	 *            target in s3
	 * @param copiedValues values of the uploaded file
	 * @param doneSignal: countdownlatch
	 * @param failedFilesList list to hold failed files
	 * @param isTempFile true if the file is to be deleted after completion
	 */
	public AmazonS3UploadListener(File file, String target, CopiedValues copiedValues, CountDownLatch doneSignal, List<CopiedValues> failedFilesList, boolean isTempFile) {
		this.f = file;
		this.target = target;
		this.copiedValues = copiedValues;
		this.doneSignal = doneSignal;
		this.failedFilesList = failedFilesList;
		this.isTempFile = isTempFile;
	}

	/**
	 * Automatically called by AWS. Logs the events progress. If it is a
	 * complete deletes the temp file if created.
	 */
	public void progressChanged(ProgressEvent progressEvent) {
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_STARTED_EVENT && log.isDebugEnabled()) {
			log.debug("Started to upload: " + f.getAbsolutePath() + " -> " + target);
		}
		
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
			if (log.isDebugEnabled()) {
				log.debug("Completed upload: " + f.getAbsolutePath() + " -> " + target);
			}
			
			// The latch is released before the temp file is deleted. A released waiter may still
			// find the file briefly.
			doneSignal.countDown();
			if (isTempFile)
				f.delete();
			
		}
		
		// On failure the file is kept even when isTempFile is set.
		if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT) {
			log.error("Failed upload: " + f.getAbsolutePath() + " -> " + target);

			if (failedFilesList != null) {
				// Several uploads may report failures concurrently into this shared list. Readers
				// should synchronize on the same list.
				synchronized (failedFilesList) {
					failedFilesList.add(copiedValues);
				}
			}
			
			doneSignal.countDown();
		}
	}
}
