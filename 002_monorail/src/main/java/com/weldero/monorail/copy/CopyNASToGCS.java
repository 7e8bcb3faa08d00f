/*
 * Resolves each payload entry's source path through the NAS source and writes that file into a
 * Google Cloud Storage bucket, using the Storage service taken from the target's session. The
 * object name is the entry's new ID, placed under the trimmed folder prefix when one is set. An
 * entry fails when its file is missing or when its upload throws IOException or StorageException,
 * and the loop goes on to the next entry. Any other exception leaves copy. In full mode the
 * payload and failures are queued on StoreMigrator.copiedObjects for the database update thread.
 */
package com.weldero.monorail.copy;

import com.filepool.fplibrary.FPLibraryException;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.GoogleCloud;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Uploads files to GCS one at a time on the calling thread and returns the failed entries.
 */
public class CopyNASToGCS implements ICopy {

	private static final Logger lgr = Logger.getLogger(CopyNASToGCS.class);

	/**
	 * Set from the target argument on every copy call.
	 */
	private GoogleCloud gcsTargetStore;
	private Storage storageService;

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload,
			InputParameters params) throws FPLibraryException, Exception {

		long startTime = System.currentTimeMillis();

		gcsTargetStore = (GoogleCloud) targetStorage;
		String bucketName = gcsTargetStore.getbucketName();

		storageService = (Storage) gcsTargetStore.getSession();

		List<CopiedValues> failedFilesList = new ArrayList<CopiedValues>();
		CopiedValues copiedValue = null;
		for (CopyParams copyParams : payload) {
			copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),
					copyParams.getSysObjectID());
			// The source must be a NAS store, or this cast throws ClassCastException.
			String pathSource = ((NAS) sourceStorage).getPath(copyParams.getOldID(), copyParams.getFormat());
			File file = new File(pathSource);
			if (file.isFile() && file.exists()) {
				lgr.debug("Uploding Document: " + copyParams.getContentObjectID() + " to : " + copyParams.getNewID());
				try {
					String targetLocation = copyParams.getNewID();
					// A null or all-blank prefix leaves the bare new ID. A prefix of " docs " with
					// new ID "abc" gives "docs/abc".
					if(params.getGcsFolderPrefix() != null && params.getGcsFolderPrefix().trim().length() > 0) {
						targetLocation = params.getGcsFolderPrefix().trim() + "/" + targetLocation; 
					}
					BlobId blobId = BlobId.of(bucketName, targetLocation);	
					BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
					// createFrom reads the file from its local path and returns once the upload
					// finishes, so no latch is needed here.
					storageService.createFrom(blobInfo, Paths.get(pathSource));
				} catch (IOException | StorageException e) {
					lgr.error("Failure during transfer to GCS for Content ID: "+copyParams.getContentObjectID()+"",e);
					// The entry is recorded as failed and the loop continues.
					failedFilesList.add(copiedValue);
					e.printStackTrace();
				}
			} else {
				lgr.error("Source file '" + file.getAbsolutePath() + "' not found!");
				failedFilesList.add(copiedValue);
			}
		}
		long end = System.currentTimeMillis();
		// The success count is the payload size minus failures, since every entry is either
		// uploaded or in the failed list.
		lgr.info("Copied " + (payload.size() - failedFilesList.size()) + " files out of " + payload.size()
				+ ". Failed count is " + failedFilesList.size() + " in " + (end - startTime) + " ms");
		if (params.getMode().equalsIgnoreCase("full")) {
			// Locks the shared queue that the database thread drains under the same lock.
			synchronized (StoreMigrator.copiedObjects) {
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		return failedFilesList;
	}
}
