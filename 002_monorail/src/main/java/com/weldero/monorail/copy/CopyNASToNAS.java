/*
 * Copies files between two NAS stores on the calling thread. It resolves the source path from each
 * entry's old ID and the destination path from its new ID, each with the entry's format. A
 * destination file with the same length as the source is skipped as already copied, and one with a
 * different length is overwritten. A destination that exists but is not a regular file fails the
 * entry; otherwise parent directories are created and the file is copied. Failures are returned,
 * and in full mode they are queued with the payload on StoreMigrator.copiedObjects.
 */
package com.weldero.monorail.copy;

import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CopyNASToNAS implements ICopy {
	
	private static final Logger lgr = Logger.getLogger(CopyNASToNAS.class);
	
	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) {
		
		// Counts only files actually copied in this call. Skipped entries add neither to this
		// count nor to the failed list.
		int count = 0;
		long startTime = System.currentTimeMillis();
		ArrayList<CopiedValues> failedFilesList = new ArrayList<CopiedValues>();
		
		for(CopyParams copyParams : payload) {
			
			String pathOld = ((NAS)sourceStorage).getPath(copyParams.getOldID(),copyParams.getFormat() );
			String pathNew =  ((NAS)targetStorage).getPath(copyParams.getNewID(),copyParams.getFormat() );
			File src  = new File(pathOld);
			File dst  = new File(pathNew);
			
			// The source must be an existing regular file; anything else fails the entry.
			if(src.isFile() && src.exists()) {
				if(dst.exists()){
					if(dst.isFile()) {
						// Only lengths are compared, not contents. For example, 1024 against 1024
						// is skipped, while 1024 against 512 is recopied.
						if(dst.length() == src.length()){
							lgr.info("Destination file already exists: "+dst.getAbsolutePath());
							continue;
						}
						else {
							lgr.warn("Destination file size mismatch: "+dst.getAbsolutePath()+" "+dst.length() + " vs. " + src.length() + " on source, recopying");
							try {
								if(lgr.isDebugEnabled()) {
									lgr.debug("Copying file from " + pathOld + " to " + pathNew);
								}
								// REPLACE_EXISTING is required because the destination already
								// exists on this path.
								Files.copy(Paths.get(pathOld), Paths.get(pathNew),StandardCopyOption.REPLACE_EXISTING);
								count++;
							} catch (Exception exe) {
								lgr.error("Not able to copy file: "+pathOld+" , r_object_id: "+copyParams.getContentObjectID());
								failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(), copyParams.getSysObjectID()));
							}
						}
					} else {
						// For example, a directory sitting at the destination path.
						lgr.error("Invalid destination object '" + dst.getAbsolutePath() + "'!");
						failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(), copyParams.getSysObjectID()));
					}
				}
				else {
					// The result of mkdirs is ignored. If the parent cannot be created, Files.copy
					// throws and the entry is recorded as failed.
					dst.getParentFile().mkdirs();
					try {
						if(lgr.isDebugEnabled()) {
							lgr.debug("Copying file from " + pathOld + " to " + pathNew);
						}
						// With REPLACE_EXISTING, a file that appears at the destination after the
						// exists check is overwritten rather than failing the copy.
						Files.copy(Paths.get(pathOld), Paths.get(pathNew),StandardCopyOption.REPLACE_EXISTING);
						count++;
					} catch (Exception exe) {
						lgr.error("Not able to copy file: "+pathOld+" , r_object_id: "+copyParams.getContentObjectID());
						failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(), copyParams.getSysObjectID()));
					}
				}
			} else {
				lgr.error("Source file '" + src.getAbsolutePath() + "' not found!");
				failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(), copyParams.getNewID(), copyParams.getSysObjectID()));
			}
	}
		long end = System.currentTimeMillis();
		lgr.info("Copied " + count + " files out of "+payload.size()+" failed count is "+(payload.size() - count)+" in "+(end-startTime)+" ms");
		
		// Add the copied ones into copied object list so that DB updater thread can update the details of these.
		if(params.getMode().equalsIgnoreCase("full")) {
			synchronized(StoreMigrator.copiedObjects) {
				// Synchronized on the queue that the database thread removes from under the same
				// lock.
				StoreMigrator.copiedObjects.add(StoreMigrator.copiedValues(payload, failedFilesList));
			}
		}
		// This measures only the time spent queueing for the database thread.
		lgr.debug("Time taken in submiting copied tasks to DB update queue: "+(System.currentTimeMillis()-end)+" ms");
		return failedFilesList;
	}
}
