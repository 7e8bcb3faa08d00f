package com.weldero.monorail.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 
 * Execute exe to decompress files coming from Amazon S3
 * exeLocation: Location of exe file;
 * sourceFile: Source file name;
 * targetFile: Decompressed file location;
 * fileSize: Expected size of the decompressed file, passed on when positive;
 * 
 * Returns decompression status for file
 *
 */
public class ExecuteDecompress {

	private static final Logger lgr = Logger.getLogger(ExecuteDecompress.class);

	/**
	 * Succeeds only if the process exits with 0 and the target file exists afterwards.
	 */
	public static boolean decompress(String exeLocation, String sourceFile, String targetFile, long fileSize) {
		ProcessBuilder processBuilder;
		boolean isDecompressSuccess = true;

		lgr.info("Decompressing file: " +sourceFile+ " , result will be copied to: "+targetFile);

		// Supply target file size to EXE if present, else process with just 2 parameters
		if(fileSize > 0) {
			lgr.info("Target file Size: "+fileSize);
			processBuilder = new ProcessBuilder(exeLocation, sourceFile, targetFile, Long.toString(fileSize));
		} else {
			processBuilder = new ProcessBuilder(exeLocation, sourceFile, targetFile);
		}

		try {
			// stderr is merged into stdout and fully read before waitFor. Otherwise the child
			// could block on a full pipe and waitFor would never return.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();

			InputStreamReader isr = new InputStreamReader(process.getInputStream());
			BufferedReader br     = new BufferedReader(isr);

			String line = null;
			while ((line = br.readLine()) != null)
				System.out.println(line);
			br.close();
			isr.close();

			int waitFlag = process.waitFor();

			// If decompression is successfull, Return 0 is received else handle failure
			if(waitFlag == 0) {
				lgr.debug("Return Value of Decompression Process: "+waitFlag);

				// Exit code 0 alone is not taken as success; the output file must also be present.
				File newFile = new File(targetFile);

				// If decompressed file is present in the temp location, proceed else report failure
				if (newFile.exists()) {
					lgr.debug("Decompression successfule for file: "+sourceFile);
				} else {
					lgr.error("Unable to decompress file: "+sourceFile);
					isDecompressSuccess = false;
				}

			} else {

				isDecompressSuccess = false;
				lgr.error("Unable to decompress file: "+sourceFile);
			}

		} catch (IOException e) {
			e.printStackTrace();
			lgr.error("Failure during decompress: "+e.getMessage());
			isDecompressSuccess = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			lgr.error("Failure during decompress: "+e.getMessage());
			isDecompressSuccess = false;
		} catch (Exception e) {
			e.printStackTrace();
			lgr.error("Failure during decompress: "+e.getMessage());
			isDecompressSuccess = false;
		}

		return isDecompressSuccess;
	}
}
