package com.weldero.monorail.repositorytools.idlookups;

import com.weldero.monorail.api.util.EncryptionUtils;

import java.util.HashMap;
import java.util.Properties;

/**
 * Builds one DatabaseIDLookup for each dblookup.<name>.tablename property, keyed by that name.
 */
public class DatabaseIDLookupSet {

	static final String LKUP_PREFIX = "dblookup";
	static final String LKUP_ALL = "all";
	static final String LKUP_DRIVER = "driver";
	static final String LKUP_CONNECTION = "connection";
	static final String LKUP_USERNAME = "username";
	static final String LKUP_PASSWORD = "password";
	
	static final String LKUP_COMMON_DRIVER = LKUP_PREFIX + "." + LKUP_ALL + "." + LKUP_DRIVER;
	static final String LKUP_COMMON_CONNECTION = LKUP_PREFIX + "." + LKUP_ALL + "." + LKUP_CONNECTION;
	static final String LKUP_COMMON_USERNAME = LKUP_PREFIX + "." + LKUP_ALL + "." + LKUP_USERNAME;
	static final String LKUP_COMMON_PASSWORD = LKUP_PREFIX + "." + LKUP_ALL + "." + LKUP_PASSWORD;

	HashMap<String, IIDLookup> lkupset = new HashMap<String, IIDLookup>();
	
	/**
	 * Each connection setting is taken from dblookup.<name>.*, then from dblookup.all.*, then from
	 * the target arguments.
	 */
	public DatabaseIDLookupSet(Properties p,
			String targetJdbcDriver,
			String targetJdbcConnection,
			String targetJdbcUsername,
			String targetJdbcPassword) {
		// Iterate through the properties looking for the database ID lookup tables
		// They'll look like "dblookup.<foo>.tablename"
		// Pull the common values for everything (all) as well as any specific ones that have been set (driver, connection, username, password)
		
		String commonDriver = p.getProperty(LKUP_COMMON_DRIVER);
		String commonConnection = p.getProperty(LKUP_COMMON_CONNECTION);
		String commonUsername = p.getProperty(LKUP_COMMON_USERNAME);
		String commonPassword = null;
		if (p.containsKey(LKUP_COMMON_PASSWORD)) {
			commonPassword = decryptPassword(p.getProperty(LKUP_COMMON_PASSWORD));
		}
		
		for (Object pobj : p.keySet()) {
			String prop = (String)pobj;
			// dblookup.all.tablename also matches and yields a lookup named all.
			if (prop.startsWith(LKUP_PREFIX) && prop.endsWith(DatabaseIDLookup.TABLE_NAME)) {
				int i = prop.indexOf(".");
				int j = prop.lastIndexOf(".");
				// The name is everything between the first and last dot, so dblookup.a.b.tablename
				// gives a.b.
				String name = prop.substring(i+1,j);
				
				String tableName = p.getProperty(prop);
				// The lookup is stored even if its init fails, since init only logs errors.
				DatabaseIDLookup thisLkup = new DatabaseIDLookup();
				
				String thisDriver = p.getProperty(LKUP_PREFIX + "." + name + "." + LKUP_DRIVER);
				String thisConnection = p.getProperty(LKUP_PREFIX + "." + name + "." + LKUP_CONNECTION);
				String thisUsername = p.getProperty(LKUP_PREFIX + "." + name + "." + LKUP_USERNAME);
				String thisPassword = null;
				// Only a password that is present is decrypted; a missing one stays null so the
				// fallback applies.
				if (p.containsKey(LKUP_PREFIX + "." + name + "." + LKUP_PASSWORD)) {
					thisPassword = decryptPassword(p.getProperty(LKUP_PREFIX + "." + name + "." + LKUP_PASSWORD));
				}
				
				// Set any that are missing to common values, where applicable
				if (thisDriver == null) {
					// If the common value is also missing, use the global target database one as a 2nd backup
					if (commonDriver == null) {
						// Assigning the common value once means every later lookup falls back to
						// that same value.
						commonDriver = targetJdbcDriver;
					}
					thisDriver = commonDriver;
				}
				if (thisConnection == null) {
					// If the common value is also missing, use the global target database one as a 2nd backup
					if (commonConnection == null) {
						commonConnection = targetJdbcConnection;
					}
					thisConnection = commonConnection;
				}
				if (thisUsername == null) {
					// If the common value is also missing, use the global target database one as a 2nd backup
					if (commonUsername == null) {
						commonUsername = targetJdbcUsername;
					}
					thisUsername = commonUsername;
				}
				if (thisPassword == null) {
					// If the common value is also missing, use the global target database one as a 2nd backup
					if (commonPassword == null) {
						// The target password is used as given and is not decrypted.
						commonPassword = targetJdbcPassword;
					}
					thisPassword = commonPassword;
				}

				// Grab the most-common database lookup values
				String oldIDField = p.getProperty(LKUP_PREFIX + "." + name + "." + DatabaseIDLookup.OLDID_FIELD);
				String newIDField = p.getProperty(LKUP_PREFIX + "." + name + "." + DatabaseIDLookup.NEWID_FIELD);
				// usecache and precachequery are read only per lookup; the cache is on only if
				// usecache is TRUE.
				String useCache = p.getProperty(LKUP_PREFIX + "." + name + "." + DatabaseIDLookup.USE_CACHE);
				String preloadQuery = p.getProperty(LKUP_PREFIX + "." + name + "." + DatabaseIDLookup.PRECACHE_QUERY);

				// Initialize the lookup
				thisLkup.init(thisDriver, 
						thisConnection, 
						thisUsername, 
						thisPassword, 
						tableName, 
						oldIDField, 
						newIDField, 
						useCache, 
						preloadQuery);
				
				// Stuff the lookup in the hash
				lkupset.put(name, thisLkup);
			}
		}
	}
	
	/**
	 * Returns null for a name that has no lookup.
	 */
	public IIDLookup getLookupForName(String name) {
		return lkupset.get(name);
	}

	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
}
