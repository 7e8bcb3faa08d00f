/*
 * Process-wide writer for one text file. init opens "<prefix>-<yyyy-MM-dd_HH-mm-ss>.<ext>",
 * writeToFile adds one line per call under the instance lock, and closeWriter flushes and closes
 * the file. Writes are dropped when init was never called or could not open the file.
 */
package com.weldero.monorail.api.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileWriteUtil {
	private static Logger lgr = LogManager.getLogger(FileWriteUtil.class);
	private static final FileWriteUtil inst = new FileWriteUtil();
	private PrintWriter pw;
	private FileWriteUtil() {
			
	}

	public static FileWriteUtil getInstance() {
		return inst;
	}
	
	/**
	 * FileWriter truncates any existing file with the same name. The per-second timestamp keeps
	 * runs apart unless two inits fall in the same second.
	 */
	public void init(String fileNamePrefix, String ext) {
		StringBuffer sb = new StringBuffer(fileNamePrefix);
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		sb.append("-").append(fmt.format(new Date()));
		sb.append(".").append(ext);
		try {
			pw = new PrintWriter(new FileWriter(sb.toString()));
		} catch (IOException e) {
			lgr.error("Failed to initialize RETRY LIST", e);
			pw = null;
		}
	}
	
	public synchronized void writeToFile(String data) {
		if (pw != null)
			pw.println(data);
	}
	
	public void closeWriter() {
		if (pw != null) {
			pw.flush();
			pw.close();
		}
			
	}
}
