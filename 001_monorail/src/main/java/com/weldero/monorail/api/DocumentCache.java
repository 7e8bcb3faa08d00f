/*
 * Caches documents by key so repeated lookups share one Document, and writes all cached documents
 * at once. Both methods synchronize on the cache, so map access is serialized.
 */
package com.weldero.monorail.api;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentCache {
	public static final Logger LOGGER = LogManager.getLogger(DocumentCache.class);
	HashMap<String,Document> hm = new HashMap<String,Document>(); 
	EMAFactory _emaf;
	
	protected DocumentCache(EMAFactory emaf) {
		_emaf  = emaf;
	}
	
	public synchronized Document getCreateDocument(String keyValue)
	{
		// A null key always creates a new document stored under "objectId:" plus its id, so
		// writeAll still writes it but the caller cannot fetch it again by key.
		if (keyValue == null) {
			LOGGER.debug("Create new document: "+keyValue, null, null);
			Document newDocument = _emaf.newDocument("Undefined");
			hm.put("objectId"+":"+newDocument.getObjectId(),newDocument);
			return newDocument;
		}
		if (hm.containsKey(keyValue))
		{
			LOGGER.debug("Cache hit for: "+keyValue, null, null);
			return hm.get(keyValue);
		}
		else
		{
			LOGGER.debug("Create new document: "+keyValue, null, null);
			Document newDocument = _emaf.newDocument("Undefined");
			hm.put(keyValue,newDocument);
			return newDocument;
		}
	}
	
	
	/**
	 * Writes each cached document in map order and logs how many were written.
	 */
	public synchronized void writeAll() {
		int c=0;
		for (String key : hm.keySet())
		{
			Document thisDocument = hm.get(key);
			LOGGER.debug("Writing Document for: "+key, null, null);
			thisDocument.write();
			c++;
		}
		LOGGER.info(c+" Document(s) written to Mongo",null,null);
	}
}
