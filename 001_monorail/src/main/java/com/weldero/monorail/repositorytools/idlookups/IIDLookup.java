package com.weldero.monorail.repositorytools.idlookups;

import java.io.File;
import java.util.Properties;

/**
 * Interface to access newID values (in the "after" system) knowing the ID value from the "before" system.
 * This is needed because the IDs will likely vary between system to system, especially if you're going
 * through an INSERT statement to push data into the database.
 *
 */
public interface IIDLookup {
	/**
	 * Initialize the database using name-value pairs in a Properties object
	 * @param p Properties object
	 */
	public void init(Properties p);

	/**
	 * Initialize the database using a property file
	 * @param f Properties file
	 */
	public void init(File f);

	/**
	 * Initialize the database using a property file specified by a file name
	 * @param fn Name of the properties file
	 */
	public void init(String fn);
	
	/**
	 * Find the new ID for the specified old ID.  This is presumed to be on the previous import of the same data.
	 */
	public String getNewIDforOldID(String oldID);

	/**
	 * Find the old ID for the specified new ID.  This is presumed to be on the original source items.
	 */
	public String getOldIDforNewID(String newID);

	/**
	 * Close any connections, clean up resources, etc.
	 */
	public void deinit();

	/**
	 * Builds the text to report when a lookup finds nothing. When bNewForOld is true, id is an old
	 * id that had no new match; otherwise it is a new id that had no old match.
	 */
	public String getNotFoundMessage(String id, boolean bNewForOld);
}
