/*
 * Uploads each payload entry's NAS file, found by its old ID and format, to an Azure blob named by
 * its new ID, overwriting any existing blob. Uploads are started through the async container
 * client and are not awaited one by one. A latch sized to the payload counts down once per entry,
 * from onError, onComplete, or the not-found branch, and the method waits on it before reporting.
 * Failed entries are returned and, in "full" mode, passed with the payload to StoreMigrator.
 */
package com.weldero.monorail.copy;

import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobContainerAsyncClient;
import com.filepool.fplibrary.FPLibraryException;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.Azure;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class CopyNASToAZURE implements ICopy{

	private static final Logger lgr = Logger.getLogger(CopyNASToAZURE.class);
	
	Azure targetStore;

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		targetStore = (Azure)targetStorage;
        final BlobContainerAsyncClient blobContainerClient = (BlobContainerAsyncClient)targetStore.getSession();
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		long startTime = System.currentTimeMillis();

		// Synchronized because onError adds to this list from callback threads while the loop may
		// still be running.
		List<CopiedValues> failedFilesList = Collections.synchronizedList(new ArrayList<CopiedValues>());
		
		for (CopyParams copyParams : payload) {
			String pathOld = ((NAS) sourceStorage).getPath(copyParams.getOldID(), copyParams.getFormat());
			File file = new File(pathOld);

			// isFile already implies that the file exists, so a missing path or a directory goes
			// to the else branch.
			if(file.isFile()&&file.exists()) {
				final CopiedValues copiedData = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());
				final BlobAsyncClient blobClient = blobContainerClient.getBlobAsyncClient(copyParams.getNewID());

				// The true argument allows overwriting an existing blob. subscribe starts the
				// upload and returns without waiting.
				blobClient.uploadFromFile(pathOld,true).subscribe(new Subscriber<Void>() {

					@Override
					public void onNext(Void t) {

					}

					@Override
					public void onError(Throwable t) {
						// A Reactive Streams publisher ends with either onError or onComplete, so
						// each started upload counts the latch down once.
						lgr.error("Failed to copy file to:" + copiedData.getNewID(), t);
						failedFilesList.add(copiedData);
						doneSignal.countDown();

					}

					@Override
					public void onComplete() {
						// The source file is left in place on success.
						lgr.info("Copied file to:" + copiedData.getNewID());
						doneSignal.countDown();
					}

					@Override
					public void onSubscribe(Subscription s) {

					}
				});

			} else {
				lgr.error("Source file '" + file.getAbsolutePath() + "' not found!");
				failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID()));
				// Counted down here because no upload was started for this entry.
				doneSignal.countDown();
			}
		}
		lgr.debug("Waiting for upload to be completed");
		doneSignal.await();
		lgr.debug("Upload to Azure Blob completed");


		long end = System.currentTimeMillis();
		
		// For example, 8 entries with 2 missing logs "Copied 6 files out of 8".
		lgr.info("Copied " + (payload.size() - failedFilesList.size()) + " files out of " 
		+ payload.size() + ". Failed count is " + failedFilesList.size() + " in " + (end-startTime) + " ms" );

		// In "full" mode the copied ones are also appended to the shared
		// StoreMigrator.copiedObjects, under its lock.
		if (params.getMode().equalsIgnoreCase("full")) {
			synchronized (StoreMigrator.copiedObjects) {
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		
		return failedFilesList;
	}

}
