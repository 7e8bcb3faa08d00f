package com.weldero.monorail.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Base class that converter tools implement to provide standard methods for parsing parameters,
 * printing usage and validating.
 */
public abstract class EMAAdaptor {

	public abstract void printUsage();

	
	public abstract boolean validate();

	public abstract void parseParameters(Properties options) ;
	public abstract void parseParameters(String[] args) ;
	/**
	 * Returns options specified in file, if any, from the system property specified as value of the
	 * key "options.default".
	 * @return the properties or null if property not found in system
	 * @throws IOException
	 */
	public static Properties getDefaultOptions() throws IOException {
		// No property means no default options, and null is returned.
		String val = System.getProperty("options.default");
		if (null == val) {
			return null;
		}
		File file = new File(val);
		return loadProperties(file, null);
	}

	private static final Properties loadProperties(File file, Properties def) throws IOException {
		// Directories, missing files and unreadable files are all rejected with
		// IllegalArgumentException.
		if (false == isReadableFile(file)) {
			throw new IllegalArgumentException("cannot read properties file " + file);
		}
		// def supplies fallback values and may be null.
		Properties props = new Properties(def);
		FileInputStream is = new FileInputStream(file);
		try {
			props.load(is);
		} finally {
			// Closed even when load fails.
			is.close();
		}
		return props;
	}
	
	private static boolean isReadableFile(File file) {
		return file.exists() && file.isFile() && file.canRead();
	}
	
	
}
