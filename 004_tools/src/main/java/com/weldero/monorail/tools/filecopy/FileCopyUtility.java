/*
 * Copies files on a fixed-size thread pool, with one CopyTask per copyFile call. Each task
 * resolves its paths through FileCopyParams and validates or creates the destination. It then
 * picks an external script, buffered streams or channel transfer by file size, and can compare
 * checksums of source and destination. Failed copies are written as "source|destination" lines
 * through FileWriteUtil for a later retry. Callers submit with copyFile, then call stopNewTasks
 * before waitForCompletion.
 */
package com.weldero.monorail.tools.filecopy;

import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.api.util.FileWriteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;

public class FileCopyUtility {

	
	FileCopyParams params;
	ThreadPoolExecutor tpx;
	long submitCount = 0;
	long totalSize = 0;
	
	public FileCopyUtility(FileCopyParams params) {
		this.params = params;
		init();
	}
	
	public FileCopyUtility(String filename) {
		params = new FileCopyParams(filename);
		init();
	}
	
	
	private void init() {
		System.out.println("Starting "+params.getThreadCount()+" threads");
		// The pool size is read once here; the cast exposes the queue and counters that
		// waitForCompletion prints.
		tpx = (ThreadPoolExecutor) Executors.newFixedThreadPool(params.getThreadCount());
	}
	
	public void copyFile(String srcFilename, String dstFilename, int mode) {
		tpx.execute(new CopyTask(params, srcFilename, dstFilename, mode));
		try{
			// Adds the source size at submit time, before the copy runs; File.length gives 0 for a
			// missing file, so a missing source adds nothing.
			totalSize+= (new File(params.getSourcePrefix() + srcFilename)).length();
		}catch(Exception exc){
			LogManager.getLogger(getClass()).error(exc.getMessage(), exc);
		}
		submitCount++;
	}
	
	public long getSubmitCount() {
		return submitCount;
	}
	
	public void resetSubmitCount() {
		submitCount=0;
	}
	
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public void resetTotalSize() {
		totalSize = 0;
	}
	
	public void resetTotals() {
		resetSubmitCount();
		resetTotalSize();
	}

	public void stopNewTasks() {
		tpx.shutdown();
	}
	
	/**
	 * Returns only after the pool terminates, which needs stopNewTasks first, or the loop never
	 * ends. Every 60 one-second waits it prints pool status and restarts the count.
	 */
	public void waitForCompletion() throws InterruptedException{
		int waitCount = 0;
		while(! tpx.awaitTermination(1, TimeUnit.SECONDS)) {
			if( ++waitCount == 60) {
				System.out.println("FileCopyUtility Status: "
					+"Active threads:"+tpx.getActiveCount()
					+" Tasks in queue:"+tpx.getQueue().size()
					+" Completed tasks: "+tpx.getCompletedTaskCount()
					+" Total tasks submitted: "+ tpx.getTaskCount() );
				waitCount = 0;
			}
			
		}
	}
	
	
	
	private class CopyTask implements Runnable {

		/**
		 * Settings are copied from FileCopyParams in the constructor, so later changes to params
		 * do not reach queued tasks.
		 */
		int mode;
		long streamThreshold=20000000L;
		long osThreshold=-1;
		String osScript=null;
		int buffersize = 64*1024;
		boolean overwrite = true;
		File src;
		File dst;
		final static String MODE_OS="OS";
		final static String MODE_STREAM="Stream";
		final static String MODE_CHANNEL="Channel";
		
		public CopyTask(FileCopyParams params, String srcFilename, String dstFilename, int mode) {
			this.streamThreshold = params.getStreamThreshold();
			this.osThreshold= params.getOsThreshold();
			this.osScript = params.getOsScript();
			this.buffersize = params.getStreamBufferSize();
			this.overwrite = params.isOverwrite();
			src = new File(params.getSourceFilename(srcFilename));
			dst = new File(params.getDestFilename(dstFilename));
			this.mode=mode;
		}
		
		
		@Override
		public void run() {
			try{
				long start = System.currentTimeMillis();
				LogManager.getLogger(getClass()).debug("Copying file: "+ src.getAbsolutePath()+ " to "+dst.getAbsolutePath());
				
				// Exceptions thrown in this block end up in the outer catch, so a failing task
				// ends with a fatal log instead of an exception leaving run().
				if(! src.isFile() || ! src.exists()) {
					addToRetryList();
					LogManager.getLogger(getClass()).error("Source file '"+src.getAbsolutePath()+"' not found!");
					throw new IllegalArgumentException("Source file '"+src.getAbsolutePath()+"' not found!");
				}
				if(dst.exists()){
					// Copying into an existing directory targets a file of the source's name
					// inside it; that new target is then checked like any other destination.
					if(dst.isDirectory())
						dst=new File(dst, src.getName());
					if(dst.isFile()) {
						// With overwrite off, a destination is skipped only in MODE_COPY_ONLY and
						// only when its length equals the source's; otherwise it is copied again.
						if(overwrite==false){
							   // check size of destination file
								if(mode==FileCopyParams.MODE_COPY_ONLY){
									if(dst.length()==src.length()){
										LogManager.getLogger(getClass()).info("Destination file already exists: "+dst.getAbsolutePath());
										return; // give up copying, file exists
									}else
										LogManager.getLogger(getClass()).warn("Destination file size mismatch: "+dst.getAbsolutePath()+" "+dst.length()
											+" vs. "+src.length()+" on source, recopying");
									
								}
						}
							
					}
					else
					if(dst.exists()){
						// This is reached when the destination exists but is not a regular file,
						// for example a directory of the source's name inside the target
						// directory.
						addToRetryList();
						LogManager.getLogger(getClass()).error("Invalid destination object '"+dst.getAbsolutePath()+"'!");
						throw new IllegalArgumentException("Invalid destination object '"+dst.getAbsolutePath()+"'!");						
					}
					File dstParent=dst.getParentFile();
					checkCreateDirectory(dstParent);
				}
				else{
					
					try{
						checkCreateDirectory(dst.getParentFile());
					}catch(Exception exe){
						addToRetryList();
						LogManager.getLogger(getClass()).error("Invalid destination object '"+dst.getAbsolutePath()+"'!");
						throw new IllegalArgumentException("Invalid destination object '"+dst.getAbsolutePath()+"'!");		
					}	
				}
				/*****************************************
				 * COPY MODE
				 ****************************************/
				if(mode != FileCopyParams.MODE_CHECKSUM_ONLY) {
						long fileSize = src.length();
						String copyMode;
					// The script is used only when one is configured, the threshold is not -1 and
					// the file is strictly larger; otherwise files above streamThreshold use
					// streams and the rest, empty files included, use channel transfer.
					if(osThreshold!=-1 && osScript!=null && fileSize>osThreshold){
						copyMode=MODE_OS;
						try{
							// script tokens followed by source and destination as separate arguments
							String[] scriptParts = osScript.trim().split("\\s+");
							String[] cmd = Arrays.copyOf(scriptParts, scriptParts.length + 2);
							cmd[scriptParts.length] = src.getAbsolutePath();
							cmd[scriptParts.length + 1] = dst.getAbsolutePath();
							Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
							// Closing the script's input and draining its merged output before
							// waitFor keeps it from blocking on a full pipe; the exit code is not
							// read, so success is judged by the later length check.
							p.getOutputStream().close();
							try(InputStream pout = p.getInputStream()){
								byte[] pbuf = new byte[8192];
								while(pout.read(pbuf) >= 0) {
									// discard script output so the script cannot block
								}
							}
							p.waitFor();
							
						}catch(Exception rte){
							rte.printStackTrace();
							LogManager.getLogger(getClass()).error(rte.getMessage(), rte );
							addToRetryList();
						}
					}
					else
					if(fileSize>streamThreshold) { // large files, use streams
						copyMode = MODE_STREAM;
						FileInputStream in = null;
						FileOutputStream out = null;
						try{
							in = new FileInputStream(src);
							out = new FileOutputStream(dst);
							int doneCnt=-1;
							int bufSize=buffersize;
							byte[] buf=new byte[bufSize];
							// read returns -1 only at end of file; a zero count yields the thread
							// and reads again instead of ending the copy.
							while((doneCnt=in.read(buf,0,bufSize))>=0){
								if(doneCnt==0){
									Thread.yield();
									continue;
								}
								out.write(buf,0,doneCnt);
							}
							out.flush();
							
						}catch(IOException ioe){
							ioe.printStackTrace();
							LogManager.getLogger(getClass()).error(ioe.getMessage(), ioe );
							addToRetryList();
						}finally{
							if(in!=null) try{in.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
							if(out!=null) try{out.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
						}
					}
					else{
						copyMode = MODE_CHANNEL;
						FileInputStream fis = null;
						FileOutputStream fos = null;
						FileChannel in = null;
						FileChannel out = null;
						try{
							fis = new FileInputStream(src);
							fos = new FileOutputStream(dst);
							in = fis.getChannel();
							out = fos.getChannel();
							long offs = 0;
							long doneCnt = 0;
							// Each transfer asks for at most 64 KiB and repeats from the advanced
							// offset until all bytes are moved: 150,000 bytes go as 65,536, 65,536
							// and 18,928. An empty file makes one zero-length transfer and exits.
							long copyCnt = Math.min(64*1024,fileSize);
							long sizeToCopy = fileSize;
							do{
								doneCnt = in.transferTo(offs, copyCnt, out);
								offs+=doneCnt;
								sizeToCopy-=doneCnt;
							}while(sizeToCopy>0);
							
						}catch(IOException ioe){
							ioe.printStackTrace();
							LogManager.getLogger(getClass()).error(ioe.getMessage(), ioe );
							addToRetryList();
						}finally{
							if(in!=null) try{in.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
							if(out!=null) try{out.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
							if(fis!=null) try{fis.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
							if(fos!=null) try{fos.close();}catch(IOException e){LogManager.getLogger(getClass()).error(e.getMessage(),e);}
						}
					}
					// A size mismatch after any copy path puts the pair on the retry list.
					if(dst.length()==src.length())
						LogManager.getLogger(getClass()).info("Copy Complete: "+ src.getAbsolutePath()+ " to "+dst.getAbsolutePath()+ " size: "+fileSize
							+ " mode: "+copyMode 
							+ " time: "+ (System.currentTimeMillis()-start) + "ms");
					else 
						addToRetryList();
				}
				
				/********************
				 * CHECKSUM MODE
				 *******************/
				if(mode !=FileCopyParams.MODE_COPY_ONLY){
					// A checksum mismatch is only logged as fatal; it is not added to the retry
					// list.
					String srcHash=ChecksumUtil.generateChecksum(src.getAbsolutePath());
					String dstHash=ChecksumUtil.generateChecksum(dst.getAbsolutePath());
					if(srcHash.equals(dstHash))
						LogManager.getLogger(getClass()).info("Checksum check passed for "+src.getAbsolutePath()+" to "+ dst.getAbsolutePath()
						+": "+ srcHash);
					else
						LogManager.getLogger(getClass()).fatal("Checksum check FAILED for "+src.getAbsolutePath()+
								" to "+ dst.getAbsolutePath()+": "+ srcHash+"/"+dstHash);
				}
				
				
			}catch(Exception exe){
				LogManager.getLogger(getClass()).fatal(exe.getMessage(), exe );
			}
		}

		
		private void addToRetryList(){
			FileWriteUtil.getInstance().writeToFile(src.getAbsoluteFile() + "|" + dst.getAbsolutePath());
		}
		
		/**
		 * Creates missing ancestors from the top down by recursing to the parent before mkdir.
		 * Example: for /a/b/c with only /a present, it creates /a/b and then /a/b/c.
		 */
		public void checkCreateDirectory(File dstParent){
			if(dstParent != null && ! dstParent.exists()){
				checkCreateDirectory(dstParent.getParentFile());
				dstParent.mkdir(); // make sure all parent folders exists
			}
		}
		
		
	}
}
