/*
 * Caches one DBObjectExtractor per connection id and type pair, creating it on first request.
 * shutdown closes every cached extractor and empties the map, so a later request builds a new one.
 */
package com.weldero.monorail.api.extractor;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class creates the DBObjectExtractor instances and returns the cached instance for the same connectionId + type combination
 *
 */
public class DBObjectExtractorFactory {
	
	static Logger lgr = LogManager.getLogger(DBObjectExtractorFactory.class);
	
	private Map<String, DBObjectExtractor> extractors = new HashMap<String, DBObjectExtractor>();
	
	public DBObjectExtractor getCreateDBObjectExtractor(String connId, Connection conn, String type) {
		// The key joins id and type with a pipe, so "c1" and "doc" give "c1|doc". The conn
		// argument is used only on a cache miss, so a later call with the same id but another
		// connection gets the earlier extractor.
		String cacheIndex = connId + "|" + type;
		if(extractors.containsKey(cacheIndex))
		{
			lgr.info("Cache hit for connId="+connId+", type="+type);
			return extractors.get(cacheIndex);
		} else {
			lgr.info("Creating new DBObjectExtractor for connId="+connId+", type="+type);
			DBObjectExtractor dbox = new DBObjectExtractor(conn, type);
			extractors.put(cacheIndex, dbox);
			return dbox;
		}
	}
	
	public void shutdown() {
		for(String k : extractors.keySet()) {
			DBObjectExtractor dbox = extractors.get(k);
			dbox.shutdown();
		}
		extractors.clear();
	}
	
}
