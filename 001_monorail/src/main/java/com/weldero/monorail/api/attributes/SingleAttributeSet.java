/*
 * Holds one string value per property name, converting dates, ints and longs to text; a second put
 * for the same name replaces the first. asMap and keySet expose the live map, so edits made
 * through them change this set.
 */
package com.weldero.monorail.api.attributes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SingleAttributeSet {
	HashMap<String, String> hm = new HashMap<String, String>();
	/**
	 * Same date pattern as RepeatingAttributeSet, so dated values in both sets produce the same
	 * text.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public void put(String propertyName, String propertyValue) {
		hm.put(propertyName, propertyValue);
	}
	
	public void put(String propertyName, Date propertyValue) {
		hm.put(propertyName, dtfmt.format(propertyValue));
	}
	
	public void put(String propertyName, long propertyValue) {
		hm.put(propertyName, "" + propertyValue);
	}
	
	public void put(String propertyName, int propertyValue) {
		hm.put(propertyName, "" + propertyValue);
	}
	
	
	public void putAll(Map<String, String> propertyMap) {
		Set<String> hmKeys = propertyMap.keySet();
		for (String key: hmKeys) {
			this.put(key, propertyMap.get(key));
		}
	}

	/**
	 * Returns null both for an absent name and for a name stored with a null value.
	 */
	public String get(String propertyName) {
		return hm.get(propertyName);
	}
	
	public void remove(String propertyName) {
		if (hm.containsKey(propertyName)) {
			hm.remove(propertyName);
		}
	}
	
	
	public Set<String> keySet() {
		return hm.keySet();
	}

	public Map<String, String> asMap() {
		return hm;
	}
}
