/*
 * Keeps one Relation per parent id, child id and relation name, returns the same instance when
 * that combination is requested again, and writes all cached relations on demand.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelationCache {

	public static final Logger LOGGER = LogManager.getLogger(RelationCache.class);

	HashMap<String, Relation> hm = new HashMap<String, Relation>();
	EMAFactory _emaf;

	protected RelationCache(EMAFactory emaf) {
		_emaf = emaf;
	}

	public Relation getCreateRelation(String parentId, String childId, String relationName) {

		// Joins the three parts with "|"; for example, parent p1, child c1 and name r give
		// "p1|c1|r".
		String stringToMatch = parentId + "|" + childId + "|" + relationName;

		if (hm.containsKey(stringToMatch)) {
			LOGGER.debug("Cache hit for: " + stringToMatch, (Object)null, (Object)null);
			return hm.get(stringToMatch);
		}
		else {
			LOGGER.debug("Create new relation: " + stringToMatch, (Object)null, (Object)null);
			// Ids are set only on a new relation; a cached one is returned as it was last changed.
			Relation newRelation = _emaf.newRelation(relationName);
			newRelation.setParentId(parentId);
			newRelation.setChildId(childId);
			hm.put(stringToMatch, newRelation);
			return newRelation;
		}
	}
	
	public void writeAll() {
		int c=0;
		
		// HashMap iteration order is unspecified, so relations are written in no fixed order.
		for (String key : hm.keySet()){
			Relation thisRelation = hm.get(key);
			LOGGER.debug("Writing relation for: " + key, (Object)null, (Object)null);
			thisRelation.write();
			c++;
		}	
		
		LOGGER.info(c + " Group(s) written to Mongo", (Object)null, (Object)null);

	}

}
