/*
 * Reads each payload entry's clip from a Centera pool and writes the blob of the top tag's first
 * child's sibling to a temp file. It optionally runs an external decompressor on that file, then
 * starts an S3 upload under the new ID without waiting. A latch sized to the payload counts down
 * once per entry, in the catch on failure or through the upload listener, and the method blocks on
 * it before reporting. Tag and clip handles are closed per entry, and the failed list is returned
 * and, in "full" mode, passed to StoreMigrator.
 */
package com.weldero.monorail.copy;

import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.listener.AmazonS3UploadListener;
import com.weldero.monorail.storage.AmazonS3;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.util.ExecuteDecompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class CopyCenteraToAmazonS3 implements ICopy{

	private static final Logger lgr = Logger.getLogger(CopyCenteraToAmazonS3.class);
	
	AmazonS3 targetStorage;

	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, Exception {
		this.targetStorage = (AmazonS3)targetStorage;
		String bucket = this.targetStorage.getBucket();
		TransferManager manager = (TransferManager) targetStorage.getSession();
		
		CountDownLatch doneSignal = new CountDownLatch(payload.size());
		long startTime = System.currentTimeMillis();

		FPPool sourceSession =  (FPPool)sourceStorage.getSession();
		// Synchronized because each upload listener gets this list, and its callbacks come from
		// TransferManager threads.
		List<CopiedValues> failedFilesList = Collections.synchronizedList(new ArrayList<>());
		
		// Declared outside the loop so the catch and finally blocks can close whatever was opened.
		// They are reset at the top of each pass so a handle from an earlier entry is not closed
		// again.
		FPTag childTag = null;
		FPClip clip = null;
		FPTag vTopTag = null;
		FPTag firstChildTag = null;
		FileOutputStream outFile = null;
		CopiedValues copiedValue = null;

		for (CopyParams copyParams : payload) {
			try {
				
				// Reset
				clip = null;
				childTag = null;
				outFile = null;
				vTopTag = null;
				firstChildTag = null;

				copiedValue = new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(),copyParams.getSysObjectID());

				lgr.debug("Downloading file from Centera with CLip ID: "+copyParams.getOldID());

				clip = new FPClip(sourceSession,copyParams.getOldID(),1);
				vTopTag = clip.getTopTag();
				firstChildTag = vTopTag.getFirstChild();
				// If the top tag has no first child, this call throws and the entry lands in the
				// catch. A first child with no sibling gives null and fails just below.
				childTag = firstChildTag.getSibling();
				
				if (childTag==null) {
					lgr.error("File not found in centera having i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID());
					throw new Exception("File not found in centera having i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID());
				}

				File tempFile =null;
				String path =this.targetStorage.getTempPath() +"/"+copyParams.getContentObjectID();
				// A separate prefixed path keeps the decompressed output apart from the raw blob;
				// for example, content ID abc gives temp/abc and temp/decompress-abc.
				String decompressPath = this.targetStorage.getTempPath() +"/decompress-"+copyParams.getContentObjectID();
				
				
				new File(path).getParentFile().mkdirs();
				outFile = new FileOutputStream(path);

				if (lgr.isDebugEnabled())
					lgr.debug("Copying file to "+path+" having clipid "+copyParams.getOldID());

				childTag.BlobRead(outFile);
				// The stream and child tag are closed before the upload so the file is complete on
				// disk. childTag is then nulled so the catch does not close it a second time.
				outFile.close();				
				childTag.Close();
				childTag = null;
				tempFile = new File(path);

				if(params.isDecompressRequired()) {
					// The decompressor's executable path comes from the storage parameter file.
					// The entry's size is passed along with both paths.
					String decompressExePath = params.getStorageParamFile().getProperty("src.decompress.exe.path");
				    
					boolean isDecompressSuccessful = ExecuteDecompress.decompress(decompressExePath, path, decompressPath, copyParams.getSize());
					if(!isDecompressSuccessful) {
						throw new Exception("Unable to decompress file: " + path);
					}
					// After a successful decompress, the raw file is removed and the decompressed
					// file is the one uploaded.
					tempFile.delete();
					tempFile = new File(decompressPath);
				}
				
				
				lgr.debug("Download From Centera Complete for Clip ID: "+copyParams.getOldID());

				// Returns at once; the listener, given the latch and the failed list, reports this
				// entry's outcome.
				manager.upload(new PutObjectRequest(bucket,copyParams.getNewID(),tempFile).withGeneralProgressListener(
						new AmazonS3UploadListener(tempFile,bucket+"/"+copyParams.getNewID(), copiedValue,doneSignal,failedFilesList,true)));
			} catch (Exception exe) {
				try {
					if (outFile!=null) {
						outFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (childTag!=null) {
						System.out.println("Closing ChidTag");
						childTag.Close();

					}
				}catch(FPLibraryException e) {
					System.out.println(exe);
					e.printStackTrace();
				}
				
				lgr.error("Not able to copy file i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID() +" data ticket assigned: "+copyParams.getNewID());
				failedFilesList.add(copiedValue);
				System.out.println("Exception: "+exe);
				exe.printStackTrace();
				// Counted down here because no upload listener was attached for this entry.
				doneSignal.countDown();
			}finally {
				
				try {
					// The handles close from inner to outer: first child, top tag, then the clip.
					// The child tag was already closed in the try or the catch.
					if(null!=firstChildTag) {
						firstChildTag.Close();
					}
					if(null!=vTopTag) {
						vTopTag.Close();
					}
					if(null!=clip) {
						clip.Close();
					}
				}catch(FPLibraryException ex) {
					System.out.println(ex);
					ex.printStackTrace();
				}
			}
		}

		lgr.debug("Waiting for upload to be completed");
		doneSignal.await();
		lgr.debug("Upload in Amazon S3 completed");


		long end = System.currentTimeMillis();

		// For example, 20 entries with 3 failed logs "Copied 17 files out of 20".
		lgr.info("Copied " + (payload.size() - failedFilesList.size()) + " files out of " 
				+ payload.size() + ". Failed count is " + failedFilesList.size() + " in " + (end-startTime) + " ms" );

		// In "full" mode the copied ones are also appended to the shared
		// StoreMigrator.copiedObjects, locked because other copy runs may add to it at the same
		// time.
		if (params.getMode().equalsIgnoreCase("full")) {
			synchronized (StoreMigrator.copiedObjects) {
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		
		return failedFilesList;
	}

}
