/*
 * Base for ID lookups that keeps a two-way in-memory cache of old-to-new pairs in front of
 * subclass queries. Subclasses supply the uncached lookups, and each get method checks its map
 * first. Every result is recorded in both maps, a miss (null) included, so a repeated miss returns
 * null without a new query. The file and name init methods load properties and end in
 * init(Properties), which only sets the cache flag.
 */
package com.weldero.monorail.repositorytools.idlookups;

import com.weldero.monorail.api.util.PropertyUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractCachedIDLookup implements IIDLookup {

	boolean bUseCache = true;
	Map<String, String> newForOld = new HashMap<String, String>();
	Map<String, String> oldForNew = new HashMap<String, String>();
	
	Logger lgr = LogManager.getLogger(this.getClass());

	public static final String USE_CACHE = "usecache";	
	
	public abstract String getOldIDForNewIDWithoutCache(String newID);
	public abstract String getNewIDForOldIDWithoutCache(String oldID);
	
	public void init(Properties p)	{
		// Check the cache property, enable if needed
		String cache = p.getProperty(USE_CACHE);
		// Only disable the cache if it's explicitly set to FALSE
		bUseCache = !"FALSE".equalsIgnoreCase(cache);
	}

	public void init(File f)	{
		Properties p = new Properties();
		try {
			PropertyUtility.loadFrom(p, f);
		} catch (Exception e) {
			lgr.fatal("Error initializing Database ID lookup", e);
		}
		
		// After loading is complete, call the properties-based init()
		init(p);
	}

	public void init(String fn)	{
		init(new File(fn));
	}

	public String getNewIDforOldID(String oldID) {
		if (bUseCache && newForOld.containsKey(oldID)) {
			return newForOld.get(oldID);
		}
		String newID = getNewIDForOldIDWithoutCache(oldID);
		if (bUseCache) {
			addToCache(oldID, newID);
		}
		return newID;
	}

	public String getOldIDforNewID(String newID) {
		if (bUseCache && oldForNew.containsKey(newID)) {
			return oldForNew.get(newID);
		}
		String oldID = getOldIDForNewIDWithoutCache(newID);
		if (bUseCache) {
			addToCache(oldID, newID);
		}
		
		return oldID;
	}

	public void deinit() {
	}
	
	/**
	 * Keeps both maps in step. A second pair with the same old ID replaces its new ID but leaves
	 * the earlier reverse entry in place.
	 */
	public void addToCache(String oldID, String newID)	{
		newForOld.put(oldID, newID);
		oldForNew.put(newID, oldID);
	}
	
	public boolean isUseCache() {
		return bUseCache;
	}

}
