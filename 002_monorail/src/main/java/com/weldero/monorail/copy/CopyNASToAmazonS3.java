/*
 * Uploads each payload entry's NAS file to an S3 bucket through the target's TransferManager,
 * using the entry's new ID as the object key. Uploads run asynchronously, and a CountDownLatch
 * sized to the payload tracks them: it is counted down inline for missing files, and the upload
 * listener receives the latch for uploaded ones. copy blocks on that latch before it logs totals.
 * In full mode it then queues the payload and the failures on StoreMigrator.copiedObjects for the
 * database update thread.
 */
package com.weldero.monorail.copy;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.listener.AmazonS3UploadListener;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CopyNASToAmazonS3 implements ICopy {

	private static final Logger lgr = Logger.getLogger(CopyNASToAmazonS3.class);
	/**
	 * Holds the cast target and is overwritten on every copy call.
	 */
	AmazonS3 targetStorage;
	
	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws Exception {
		
		this.targetStorage = (AmazonS3)targetStorage;
		
		String bucket = this.targetStorage.getBucket();
		
		// For an S3 target, getSession must return a TransferManager, or this cast throws
		// ClassCastException.
		TransferManager manager = (TransferManager)targetStorage.getSession();
		
		// Each entry has to count down exactly once, or the await below never returns. An empty
		// payload gives a latch of zero, so await returns at once.
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		
		long startTime = System.currentTimeMillis();
		// Synchronized because this list is handed to every upload listener, and those callbacks
		// run on transfer threads while this thread adds missing files.
		List<CopiedValues> failedFilesList = Collections.synchronizedList(new ArrayList<CopiedValues>());
		CopiedValues copiedValue = null;
		for(CopyParams copyParams : payload) {
			copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(), copyParams.getSysObjectID());
			
			String pathOld = ((NAS)sourceStorage).getPath(copyParams.getOldID(),copyParams.getFormat() );
			File file  = new File(pathOld);
			// A directory or a missing path fails the entry without starting an upload.
			if(file.isFile() && file.exists()) {
				
				lgr.debug("Uploding Document: "+copyParams.getContentObjectID()+" to : "+copyParams.getNewID());
				
				// upload returns without waiting. The listener receives this entry's CopiedValues,
				// the latch and the failed list, so it is responsible for counting down.
				manager.upload(new PutObjectRequest(bucket, copyParams.getNewID(), file).withGeneralProgressListener(
						new AmazonS3UploadListener(file, bucket+"/"+copyParams.getNewID(), copiedValue, doneSignal, failedFilesList,false)));
			}
			else {
				lgr.error("Source file '" + file.getAbsolutePath() + "' not found!");
				// No listener exists for this entry, so the latch is counted down here.
				doneSignal.countDown();
				failedFilesList.add(copiedValue);
			}
	}
		lgr.debug("Waiting for upload to be completed");
		// The totals below are only complete after every entry has counted down.
		doneSignal.await();
		lgr.debug("Upload in Amazon S3 completed");
		
		long end = System.currentTimeMillis();
		// With 10 entries and 2 failures this logs "Copied 8 files out of 10. Failed count is 2".
		lgr.info("Copied " + (payload.size() - failedFilesList.size()) + " files out of "+payload.size()+". Failed count is " + failedFilesList.size() + " in " + (end-startTime) + " ms");
		// Add the copied ones into copied object list so that DB updater thread can update the details of these.
		if(params.getMode().equalsIgnoreCase("full")) {
			// Takes the same lock the database thread holds when it removes from this queue.
			synchronized(StoreMigrator.copiedObjects) {
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		
		return failedFilesList;
	}

}
