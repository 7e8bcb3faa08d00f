/*
 * Downloads each payload entry from a Google Cloud Storage bucket, by its old ID, to the NAS path
 * built from its new ID and format, one entry at a time. An entry counts as failed if an exception
 * is thrown or if no file exists at the target path afterwards. The failed list is returned and,
 * in "full" mode, passed with the payload to StoreMigrator.
 */
package com.weldero.monorail.copy;

import com.filepool.fplibrary.FPLibraryException;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.GoogleCloud;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CopyGCSToNAS implements ICopy{

	private static final Logger lgr = Logger.getLogger(CopyGCSToNAS.class);
	/**
	 * These fields are set anew on each copy call from the passed stores, so an instance holds
	 * only the latest call's stores.
	 */
	private GoogleCloud gcsSourceStore;
	private NAS targetStorage;

	private Storage storageService;
	
	@Override
	public List<CopiedValues> copy(IStorage srcStorage, IStorage tgtStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		long startTime = System.currentTimeMillis();		

		gcsSourceStore = (GoogleCloud) srcStorage;
		targetStorage = (NAS) tgtStorage;
		String bucketName = gcsSourceStore.getbucketName();
		storageService = ((Storage) gcsSourceStore.getSession());
		
		List<CopiedValues> failedFilesList = new ArrayList<CopiedValues>();
		CopiedValues copiedValue = null;
		
		for (CopyParams copyParams : payload) {
			copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());
			try {
				
				String targetPath = targetStorage.getPath(copyParams.getNewID(), copyParams.getFormat());
				BlobId blobId = BlobId.of(bucketName, copyParams.getOldID());
				
				// Storage.get returns null when no blob has that name; the call on it below then
				// throws, and the entry is recorded as failed in the catch.
				Blob blob = storageService.get(blobId);
				new File(targetPath).getParentFile().mkdirs();
				blob.downloadTo(Paths.get(targetPath));
				File tempFile = new File(targetPath);
				
				// A second check after the download: if the file is absent, the entry is marked
				// failed without any exception being thrown.
				boolean exists = tempFile.exists();
			
				
				if(!exists) {
					lgr.error("Failed to copy the content: "+copyParams.getContentObjectID()+"");
					failedFilesList.add(copiedValue);
			}
		}catch (Exception e) {
			e.printStackTrace();
			lgr.error("Failed to copy the content: "+copyParams.getContentObjectID()+"", e);
			failedFilesList.add(copiedValue);
		}
	}
	
	long end = System.currentTimeMillis();
	
	// For example, 6 entries with 1 failed logs "Copied 5 files out of 6".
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
