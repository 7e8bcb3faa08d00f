/*
 * Copies each payload entry from a Centera clip straight to its NAS path, one entry at a time with
 * no asynchronous work. For each entry it opens the clip by its old ID, takes the top tag's first
 * child's sibling, and streams that blob into the file at the path built from the new ID and
 * format. On any failure the entry is recorded as failed and a partly written file is deleted. Tag
 * and clip handles are closed in the finally block.
 */
package com.weldero.monorail.copy;

import com.filepool.fplibrary.FPClip;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;
import com.filepool.fplibrary.FPTag;
import com.weldero.monorail.StoreMigrator;
import com.weldero.monorail.common.CopiedValues;
import com.weldero.monorail.common.CopyParams;
import com.weldero.monorail.common.InputParameters;
import com.weldero.monorail.storage.IStorage;
import com.weldero.monorail.storage.NAS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CopyCenteraToNAS implements ICopy {

	private static final Logger lgr = Logger.getLogger(CopyCenteraToNAS.class);
	
	@Override
	public List<CopiedValues> copy(IStorage sourceStorage, IStorage targetStorage, ArrayList<CopyParams> payload, InputParameters params) throws FPLibraryException, SQLException {

		long startTime = System.currentTimeMillis();

		FPPool sourceSession =  (FPPool)sourceStorage.getSession();	
		
		// No latch or synchronized list is needed, since each write finishes before the next entry
		// starts.
		ArrayList<CopiedValues> failedFilesList = new ArrayList<>();
		
		// Held outside the try so the finally block can see them, and reset at the start of each
		// pass.
		FPTag childTag = null;
		FPClip clip = null;
		FPTag vTopTag = null;
		FPTag firstChildTag = null;
		FileOutputStream outFile = null;
		File target = null;
		
		for (CopyParams copyParams : payload) {
			try {
				// Reset
				clip = null;
				vTopTag = null;
				firstChildTag = null;
				childTag = null;
				outFile = null;
				target = null;

				clip = new FPClip(sourceSession,copyParams.getOldID(),1);
	        
				vTopTag = clip.getTopTag();
				firstChildTag = vTopTag.getFirstChild();
				childTag = firstChildTag.getSibling();
				
				if (childTag==null) {
					lgr.error("File not found in centera having i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID());
					throw new Exception("File not found in centera having i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID());
				}
		
				String path = ((NAS)targetStorage).getPath(copyParams.getNewID(),copyParams.getFormat());
				target = new File(path);
				// Creates any missing parent folders of the NAS path before the stream opens the
				// file.
				target.getParentFile().mkdirs();
				outFile = new FileOutputStream(path);
				
				if (lgr.isDebugEnabled())
					lgr.debug("Copying file to "+path+" having clipid "+copyParams.getOldID());
				
				childTag.BlobRead(outFile);
				outFile.close();				
				// Nulling the stream marks the write as finished, so the finally block neither
				// closes it again nor deletes the target file. childTag is nulled for the same
				// reason.
				outFile = null;
				childTag.Close();
				childTag = null;
				
			} catch (Exception exe) {
				lgr.error("Not able to copy file i_content_id: "+copyParams.getContentObjectID() +" Clip ID: "+copyParams.getOldID() +" data ticket assigned: "+copyParams.getNewID());
				lgr.error(exe.getMessage(), exe);
				// A new CopiedValues is built for the failure record from the same three IDs.
				failedFilesList.add(new CopiedValues(copyParams.getContentObjectID(),copyParams.getNewID(), copyParams.getSysObjectID()));
				exe.printStackTrace();
			} finally {
				if(null!=outFile) {
					try {
						outFile.close();
					} catch (IOException ioe) {
						lgr.error(ioe.getMessage(), ioe);
					}
					// Reached only when the stream was still open, meaning the write did not
					// finish, so the partial file is removed.
					target.delete();
				}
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
		
		long end = System.currentTimeMillis();
		
		// For example, 4 entries with none failed logs "Copied 4 files out of 4. Failed count is
		// 0".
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
