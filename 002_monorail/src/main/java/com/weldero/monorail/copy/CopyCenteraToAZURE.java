package com.weldero.monorail.copy;

import com.azure.storage.blob.BlobContainerAsyncClient;
import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.Azure;
import com.weldero.monorail.storage.IStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * ICopy implementation for a Centera source and an Azure target: reads each clip's blob into a temp
 * file, then uploads it as a blob named by the new ID without waiting on each one. It then waits
 * until every upload has finished, and returns the entries that failed.
 */
public class CopyCenteraToAZURE implements ICopy{

	private static final Logger lgr = Logger.getLogger(CopyCenteraToAZURE.class);

	Azure targetStore;

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		targetStore = (Azure)targetStorage;
		final BlobContainerAsyncClient blobContainerClient = (BlobContainerAsyncClient)targetStore.getSession();
		FPPool sourceSession = (FPPool)sourceStorage.getSession();
		// One count per entry: the catch or the upload's onError or onComplete counts it down.
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		long startTime = System.currentTimeMillis();

		// Synchronized because the upload callbacks add to it from other threads.
		List<CopiedValues> failedFilesList = Collections.synchronizedList(new ArrayList<CopiedValues>());

		for (CopyParams copyParams : payload) {
			final CopiedValues copiedData = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());
			FPClip clip = null;
			FPTag vTopTag = null;
			FPTag firstChildTag = null;
			FPTag childTag = null;
			try {
				clip = new FPClip(sourceSession,copyParams.getOldID(),1);
				vTopTag = clip.getTopTag();
				firstChildTag = vTopTag.getFirstChild();
				// The content is read from the sibling of the top tag's first child.
				childTag = firstChildTag == null ? null : firstChildTag.getSibling();
				if (childTag==null) {
					throw new Exception("File not found in centera having i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID());
				}

				String path = targetStore.getTempPath() +"/"+copyParams.getContentObjectID();
				new File(path).getParentFile().mkdirs();
				FileOutputStream outFile = new FileOutputStream(path);
				try {
					childTag.BlobRead(outFile);
				} finally {
					outFile.close();
				}
				final File tempFile = new File(path);

				// true overwrites a blob that already has this name. subscribe starts the upload
				// and returns at once.
				blobContainerClient.getBlobAsyncClient(copyParams.getNewID()).uploadFromFile(path,true).subscribe(new Subscriber<Void>() {

					@Override
					public void onNext(Void t) {
					}

					@Override
					public void onError(Throwable t) {
						lgr.error("Failed upload of " + path + " to " + copiedData.getNewID(), t);
						failedFilesList.add(copiedData);
						doneSignal.countDown();
					}

					@Override
					public void onComplete() {
						lgr.info("Copied file to:" + copiedData.getNewID());
						tempFile.delete();
						doneSignal.countDown();
					}

					@Override
					public void onSubscribe(Subscription s) {
					}
				});
			} catch (Exception exe) {
				lgr.error("Not able to copy file i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID() +" blob assigned: "+copyParams.getNewID(), exe);
				failedFilesList.add(copiedData);
				doneSignal.countDown();
			} finally {
				if(null!=childTag) {
					childTag.Close();
				}
				if(null!=firstChildTag) {
					firstChildTag.Close();
				}
				if(null!=vTopTag) {
					vTopTag.Close();
				}
				if(null!=clip) {
					clip.Close();
				}
			}
		}
		lgr.debug("Waiting for upload to be completed");
		doneSignal.await();
		lgr.debug("Upload to Azure Blob completed");

		long end = System.currentTimeMillis();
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
