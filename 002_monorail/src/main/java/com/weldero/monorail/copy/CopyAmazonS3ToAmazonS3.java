/*
 * Copies each payload entry from one S3 bucket to another through a local temp file. The object
 * under its old ID is downloaded from the source bucket and waited on, then uploaded under its new
 * ID to the target bucket without waiting. A latch sized to the payload counts down once per
 * entry, either in the catch or through the upload listener, so the final await holds the method
 * until every entry has ended. Failed entries are returned and, in "full" mode, passed with the
 * payload to StoreMigrator.
 */
package com.weldero.monorail.copy;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.listener.AmazonS3UploadListener;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CopyAmazonS3ToAmazonS3 implements ICopy{
	private static final Logger lgr = Logger.getLogger(CopyAmazonS3ToAmazonS3.class);
	
	AmazonS3 targetStorage;
	AmazonS3 sourceStorage;

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		this.targetStorage = (AmazonS3)targetStorage;
		this.sourceStorage = (AmazonS3)sourceStorage;
		
		String sourceBucket = this.sourceStorage.getBucket();
		String targetBucket = this.targetStorage.getBucket();
		// Each store's session is used as a TransferManager: the source's manager downloads and
		// the target's manager uploads.
		TransferManager sourceManager = (TransferManager) sourceStorage.getSession();
		TransferManager targetManager = (TransferManager) targetStorage.getSession();
		
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		long startTime = System.currentTimeMillis();

		// Synchronized because each upload listener is handed this list, and its callbacks come
		// from TransferManager threads while the loop is still running.
		List<CopiedValues> failedFilesList = Collections.synchronizedList(new ArrayList<>());
		CopiedValues copiedValue = null;

		for (CopyParams copyParams : payload) {
			File tempFile = null;
			try {
				copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());
				
				// The temp file is named by content object ID under the target's temp path.
				String path =this.targetStorage.getTempPath() +"/"+copyParams.getContentObjectID();
				tempFile = new File(path);

				Download xferSource = sourceManager.download(sourceBucket, copyParams.getOldID(), tempFile);
				// Blocks until this download ends, so downloads run one at a time while uploads
				// started earlier continue.
				xferSource.waitForCompletion();
								
				// Returns at once. The listener reports completion or failure for this entry; it goes
				// with the request, so it is attached before the transfer starts.
				targetManager.upload(new PutObjectRequest(targetBucket, copyParams.getNewID(), tempFile).withGeneralProgressListener(
						new AmazonS3UploadListener(tempFile,targetBucket+"/"+copyParams.getNewID(), copiedValue,doneSignal,failedFilesList,true)));
			}catch(Exception exe) {
				lgr.error("Not able to copy file i_content_id: "+copyParams.getContentObjectID() +" from bucket : "+sourceBucket+"/"+copyParams.getOldID() +" to: "+targetBucket+"/"+copyParams.getNewID());
				failedFilesList.add(copiedValue);
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				System.out.println("Exception: "+exe);
				exe.printStackTrace();
				// Counted down here because no listener was attached for this entry. Each entry
				// must count down exactly once, or the await below never returns.
				doneSignal.countDown();
			}
		}
		
		lgr.debug("Waiting for upload to be completed");
		doneSignal.await();
		lgr.debug("Upload in Amazon S3 completed");
		
		
		long end = System.currentTimeMillis();
		
		// The copied count is the payload size minus the failures; for example, 10 entries with 2
		// failed logs "Copied 8 files out of 10".
		lgr.info("Copied " + (payload.size() - failedFilesList.size()) + " files out of " 
		+ payload.size() + ". Failed count is " + failedFilesList.size() + " in " + (end-startTime) + " ms" );
		
		if (params.getMode().equalsIgnoreCase("full")) {
			synchronized (StoreMigrator.copiedObjects) {
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		return failedFilesList;
	}

}
