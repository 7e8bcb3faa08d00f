/*
 * Downloads each payload entry from an S3 bucket, by its old ID, straight to the NAS path built
 * from its new ID and format, one entry at a time. Any exception marks the entry failed and the
 * loop moves on. The failed list is returned and, in "full" mode, passed with the payload to
 * StoreMigrator.
 */
package com.weldero.monorail.copy;

import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CopyAmazonS3ToNAS implements ICopy{
	private static final Logger lgr = Logger.getLogger(CopyAmazonS3ToNAS.class);
	
	AmazonS3 sourceStorage;
	NAS targetStorage;

	@Override
	public List<CopiedValues> copy(IStorage sourceStore, IStorage targetStore, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		this.sourceStorage = (AmazonS3)sourceStore;
		this.targetStorage = (NAS)targetStore;
		
		String sourceBucket = this.sourceStorage.getBucket();
		TransferManager sourceManager = (TransferManager) sourceStorage.getSession();
		
		// Both branches count down before the next entry starts, so by the time of the await the
		// count is already zero and it returns at once.
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		long startTime = System.currentTimeMillis();
		// A plain list is enough here, since only this thread adds to it.
		List<CopiedValues> failedFilesList = new ArrayList<CopiedValues>();
		
		
		for (CopyParams copyParams : payload) {

			CopiedValues copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());

			try {
				
				String targetPath = targetStorage.getPath(copyParams.getNewID(),copyParams.getFormat());
				File tempFile =null;
				tempFile = new File(targetPath);

				Download xferSource = sourceManager.download(sourceBucket, copyParams.getOldID(), tempFile);
				// waitForCompletion throws if the transfer fails or is interrupted, which lands in
				// the catch and marks this entry failed.
				xferSource.waitForCompletion();
								
				doneSignal.countDown();
			}catch(Exception exe) {
				lgr.error("Not able to copy file i_content_id: "+copyParams.getContentObjectID() +" from bucket : "+sourceBucket+"/"+copyParams.getOldID());
				failedFilesList.add(copiedValue);
				System.out.println("Exception: "+exe);
				exe.printStackTrace();
				doneSignal.countDown();
			}
		}
		
		lgr.debug("Waiting for upload to be completed");
		doneSignal.await();
		lgr.debug("Upload in Amazon S3 completed");
		
		
		long end = System.currentTimeMillis();
		
		// For example, 5 entries with 1 failed logs "Copied 4 files out of 5".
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
