package com.weldero.monorail.clone.db.override;

import com.weldero.monorail.clone.utils.IMapAccess;

import org.apache.log4j.Logger;

/**
 * Subclasses need a public no-argument constructor, because OverrideSet creates them by class name
 * and calls initializeWithMap once before any apply.
 */
public abstract class AbstractOverrideDefinition {
	protected Logger lgr = Logger.getLogger(getClass());
    public abstract void initialize(String key, String value);
    // apply the override:
    public abstract String apply(String currValue);
    
    /**
     * Methods that are designed to use any of the mapping files should 
     * implement this method instead of the simple initialize(..) method.
     * @param key
     * @param value
     * @param map
     */
    public void initializeWithMap(String key, String value, IMapAccess map) {
    	// call initialize
    	// implementation for those classes that don't need the mappings by default:
    	this.initialize(key, value);
    }
}
