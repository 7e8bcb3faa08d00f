package com.weldero.monorail.injector.defaults;

import java.util.HashMap;
import java.util.Map;

/**
 * The defaults of one type, by attribute name, built from the map of its defaults_<type>.properties
 * file.
 */
public class DefaultSet {

	private Map<String, DefaultValue> defaults = new HashMap<String, DefaultValue>();

	public DefaultSet(Map<String, String> properties) {
		for (Map.Entry<String, String> entry : properties.entrySet())
			defaults.put(entry.getKey(), new DefaultValue(entry.getValue()));
	}

	public boolean containsKey(String attrName) {
		return defaults.containsKey(attrName);
	}

	/**
	 * null when the attribute has no default.
	 */
	public DefaultValue get(String attrName) {
		return defaults.get(attrName);
	}
}
