/*
 * Keeps one AccessControlList per name and domain pair for as long as the cache lives, creating
 * each through the factory on first request. writeAll later persists every cached list in one
 * pass; both methods are synchronized on the cache.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACLCache {
	public final static Logger LOGGER = LogManager.getLogger(ACLCache.class);

	HashMap<String, AccessControlList> hm = new HashMap<String, AccessControlList>();
	EMAFactory _emaf = null;

	protected ACLCache(EMAFactory emaf) {
		_emaf = emaf;
	}

	public synchronized AccessControlList getCreateAccessControlList(
			String aclName, String aclDomain) {

		// Joins both parts with a separator, so name "a" and domain "b" give the key "a-+-b"; a
		// null part becomes the text null.
		String aclToMatch = aclName + "-+-" + aclDomain;

		if (hm.containsKey(aclToMatch)) {
			LOGGER.debug("Cache hit for: " + aclName + " / " + aclDomain, null,
					null);
			return hm.get(aclToMatch);
		}

		LOGGER.debug("Create new AccessControlList: " + aclToMatch, null, null);

		AccessControlList newACL = _emaf.newAccessControlList(aclName, aclDomain);
		hm.put(aclToMatch, newACL);
		return newACL;

	}

	public synchronized void writeAll() {
		
		int c = 0;
		
		// Each write inserts new documents, so calling writeAll a second time stores every cached
		// list again.
		for (String key : hm.keySet()) {
			AccessControlList thisACL = hm.get(key);
			LOGGER.debug("Writing AccessControlList for: " + key, null, null);
			thisACL.write();
			c++;
		}
		
		LOGGER.info(c + " AccessControlList(s) written to Mongo", null, null);

	}

}
