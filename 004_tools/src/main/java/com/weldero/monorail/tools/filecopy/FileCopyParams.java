/*
 * Holds the settings for the file copy tool: path prefixes, the two size thresholds that choose
 * how a file is copied, the stream buffer size, an external script, the overwrite flag and the
 * worker thread count. The no-argument constructor keeps the field defaults. The file constructor
 * reads a properties file and overrides only the keys that are present. FileCopyUtility reads
 * these values when it builds its pool and each copy task, and resolves paths through
 * getSourceFilename and getDestFilename.
 */
package com.weldero.monorail.tools.filecopy;

import java.io.FileInputStream;
import java.util.Properties;

public class FileCopyParams {

	
	/**
	 * Both prefixes are empty by default, so getSourceFilename and getDestFilename return names
	 * unchanged until a prefix is set.
	 */
	private String sourcePrefix="";
	private String destPrefix="";
	/**
	 * Files larger than this many bytes are copied with buffered streams instead of channel
	 * transfer.
	 */
	private long streamThreshold=20000000L;
	private int streamBufferSize=64*1024;
	/**
	 * Files larger than this go to osScript, but only when osScript is set; with the default null
	 * script this threshold has no effect.
	 */
	private long osThreshold=1000000000L;
	private String osScript=null;
	private boolean overwrite=false;
	private int threadCount = 10;
	
	
	public final static String SOURCE_PREFIX = "source.prefix";
	public final static String DESTINATION_PREFIX = "dest.prefix";
	public final static String STREAM_THRESHOLD = "stream.threshold";
	public final static String STREAM_BUFFERSIZE = "stream.buffersize";
	public final static String OS_THRESHOLD = "os.threshold";
	public final static String OS_SCRIPT = "os.script";
	public final static String OPTION_OVERWRITE = "option.overwrite";
	public final static String OPTION_THREAD_COUNT = "option.thread_count";

	/**
	 * These are alternative key names for the same settings. loadParams reads them after the
	 * dotted keys, so when both appear in one file the hyphenated value wins.
	 */
	public final static String SOURCE_PREFIX_CL = "source-prefix";
	public final static String DESTINATION_PREFIX_CL = "dest-prefix";
	public final static String STREAM_THRESHOLD_CL = "threshold";
	public final static String STREAM_BUFFERSIZE_CL = "buffer-size";
	public final static String OS_THRESHOLD_CL = "os-threshold";
	public final static String OS_SCRIPT_CL = "os-script";
	public final static String OPTION_OVERWRITE_CL = "overwrite";
	public final static String OPTION_THREAD_COUNT_CL = "thread-count";
	
	public final static String MODE = "mode";
	
	/**
	 * Copy tasks run the copy step for every mode except MODE_CHECKSUM_ONLY and the checksum step
	 * for every mode except MODE_COPY_ONLY, so MODE_COPY_AND_CHECKSUM does both.
	 */
	public final static int MODE_COPY_ONLY = 0x1;
	public final static int MODE_COPY_AND_CHECKSUM= 0x2;
	public final static int MODE_CHECKSUM_ONLY = 0x3;
	
	public final static String RETRY_LIST = "RetryList";
	
	
	public FileCopyParams(String filename) {
		loadParams(filename);
	}

	public FileCopyParams() {
		
	}
	
	
	/**
	 * Calls one setter per present key. Any failure, such as a missing file or a number that does
	 * not parse, is only printed; setters already applied stay, later keys are skipped and the
	 * rest keep their defaults. Example: stream.threshold=500 and threshold=900 in one file leave
	 * streamThreshold at 900.
	 */
	private void loadParams(String filename) {
		try (FileInputStream ios = new FileInputStream(filename)) {
			Properties props = new Properties();
			props.load(ios);
			if(props.containsKey(OS_SCRIPT))
				setOsScript(props.getProperty(OS_SCRIPT));
			if(props.containsKey(SOURCE_PREFIX))
				setSourcePrefix(props.getProperty(SOURCE_PREFIX));
			if(props.containsKey(DESTINATION_PREFIX))
				setDestPrefix(props.getProperty(DESTINATION_PREFIX));
			if(props.containsKey(STREAM_THRESHOLD))
				setStreamThreshold(Long.parseLong(props.getProperty(STREAM_THRESHOLD)));
			if(props.containsKey(OS_THRESHOLD))
				setOsThreshold(Long.parseLong(props.getProperty(OS_THRESHOLD)));
			if(props.containsKey(STREAM_BUFFERSIZE))
				setStreamBufferSize(Integer.parseInt(props.getProperty(STREAM_BUFFERSIZE)));
			if(props.containsKey(OPTION_OVERWRITE))
				setOverwrite(Boolean.parseBoolean(props.getProperty(OPTION_OVERWRITE)));
			if(props.containsKey(OPTION_THREAD_COUNT))
				setThreadCount(Integer.parseInt(props.getProperty(OPTION_THREAD_COUNT)));
			
			
			if(props.containsKey(OS_SCRIPT_CL))
				setOsScript(props.getProperty(OS_SCRIPT_CL));
			if(props.containsKey(SOURCE_PREFIX_CL))
				setSourcePrefix(props.getProperty(SOURCE_PREFIX_CL));
			if(props.containsKey(DESTINATION_PREFIX_CL))
				setDestPrefix(props.getProperty(DESTINATION_PREFIX_CL));
			if(props.containsKey(STREAM_THRESHOLD_CL))
				setStreamThreshold(Long.parseLong(props.getProperty(STREAM_THRESHOLD_CL)));
			if(props.containsKey(OS_THRESHOLD_CL))
				setOsThreshold(Long.parseLong(props.getProperty(OS_THRESHOLD_CL)));
			if(props.containsKey(STREAM_BUFFERSIZE_CL))
				setStreamBufferSize(Integer.parseInt(props.getProperty(STREAM_BUFFERSIZE_CL)));
			if(props.containsKey(OPTION_OVERWRITE_CL))
				setOverwrite(Boolean.parseBoolean(props.getProperty(OPTION_OVERWRITE_CL)));
			if(props.containsKey(OPTION_THREAD_COUNT_CL))
				setThreadCount(Integer.parseInt(props.getProperty(OPTION_THREAD_COUNT_CL)));
			
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}


	public String getSourcePrefix() {
		return sourcePrefix;
	}


	public void setSourcePrefix(String sourcePrefix) {
		this.sourcePrefix = sourcePrefix;
	}


	public String getDestPrefix() {
		return destPrefix;
	}


	public void setDestPrefix(String destPrefix) {
		this.destPrefix = destPrefix;
	}


	public long getStreamThreshold() {
		return streamThreshold;
	}


	public void setStreamThreshold(long streamThreshold) {
		this.streamThreshold = streamThreshold;
	}


	public long getOsThreshold() {
		return osThreshold;
	}


	public void setOsThreshold(long osThreshold) {
		this.osThreshold = osThreshold;
	}


	public String getOsScript() {
		return osScript;
	}


	public void setOsScript(String osScript) {
		this.osScript = osScript;
	}


	public int getStreamBufferSize() {
		return streamBufferSize;
	}


	public void setStreamBufferSize(int streamBufferSize) {
		this.streamBufferSize = streamBufferSize;
	}

	/**
	 * Joins prefix and name by plain concatenation with no separator added: "/data/" and "a/b.txt"
	 * give "/data/a/b.txt", while "/data" would give "/dataa/b.txt". A null or empty prefix
	 * returns the name as given.
	 */
	public String getSourceFilename(String src){
		if(sourcePrefix==null)
			return src;
		if(sourcePrefix.length()==0)
			return src;
		return sourcePrefix + src;
	}

	/**
	 * Follows the same rule as getSourceFilename, using destPrefix.
	 */
	public String getDestFilename(String dest){
		if(destPrefix==null)
			return dest;
		if(destPrefix.length()==0)
			return dest;
		return destPrefix + dest;
	}


	public boolean isOverwrite() {
		return overwrite;
	}


	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}


	public int getThreadCount() {
		return threadCount;
	}


	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	
	
}
