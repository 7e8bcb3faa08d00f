/*
 * Holds one property rule: an old-to-new name pair, a list of old-to-new value pairs searched in
 * both directions, an optional value mapper, and whether the rule applies to single values,
 * repeating values or both. getValue routes a property through the mapper when one is set. deInit
 * passes shutdown on to that mapper.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;

import java.util.ArrayList;

public class PropertyMapping {

	Mapping propertyName;
	ArrayList<Mapping> valueMappings;
	AbstractPropertyValueMapper mapper;
	/**
	 * -1 matches no mode, so both isModeSingle and isModeRepeating are false until setMode runs.
	 */
	int mode;
	
	static final String MODE_SINGLE_STR = "single";
	static final String MODE_REPEATING_STR = "repeating";
	static final String MODE_BOTH_STR = "both";
	
	static final int MODE_SINGLE = 1;
	static final int MODE_REPEATING = 2;
	static final int MODE_BOTH = 3;
	
	public PropertyMapping() {
		propertyName = new Mapping();
		valueMappings = new ArrayList<Mapping>();
		mapper = null;
		mode = -1;
	}
	
	public void setOldPropertyName(String name) {
		propertyName.setOldValue(name);
	}
	
	public void setNewPropertyName(String name) {
		propertyName.setNewValue(name);
	}
	
	public String getOldPropertyName() {
		return propertyName.getOldValue();
	}
	
	public String getNewPropertyName() {
		return propertyName.getNewValue();
	}
	
	public boolean hasPropertyNameChange() {
		return propertyName.hasValueChange();
	}

	public void addValueMapping(Mapping mapitem) {
		valueMappings.add(mapitem);
	}
	
	public void addValueMapping(String oldValue, String newValue) {
		valueMappings.add(new Mapping(oldValue, newValue));
	}

	public boolean hasValueMappings() {
		return (valueMappings.size() > 0);
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Case-insensitive; any string other than the three names leaves the mode unchanged.
	 */
	public void setMode(String mode) {
		if (mode.toLowerCase().equals(MODE_BOTH_STR)) {
			this.mode = MODE_BOTH;
		}
		else if (mode.toLowerCase().equals(MODE_SINGLE_STR)) {
			this.mode = MODE_SINGLE;
		}
		else if (mode.toLowerCase().equals(MODE_REPEATING_STR)) {
			this.mode = MODE_REPEATING;
		}
	}
	
	public boolean isModeSingle() {
		return (this.mode == MODE_SINGLE || this.mode == MODE_BOTH);
	}
	
	public boolean isModeRepeating() {
		return (this.mode == MODE_REPEATING || this.mode == MODE_BOTH);
	}
	
	/**
	 * Linear search; the first mapping whose old value matches wins.
	 */
	public Mapping getMappingForOldValue(String old) {
		for (Mapping m : valueMappings) {
			if (m.getOldValue().equals(old)) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Null means no mapping exists. A mapping with a null new value keeps the old value, so for
	 * example a pair ("A", null) maps "A" to "A".
	 */
	public String getNewValueForOldValue(String old) {
		Mapping m = getMappingForOldValue(old); 
		if (m != null) {
			String newv = m.getNewValue();
			if (newv != null) {
				return newv;
			}
			else {
				return old;
			}
		}
		return null;
	}
	
	public Mapping getMappingForNewValue(String newv) {
		for (Mapping m : valueMappings) {
			// The null check skips mappings that have no new value, so they never match here.
			if (m.getNewValue() != null && m.getNewValue().equals(newv)) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Reverse of getNewValueForOldValue: null when no mapping matches, and the new value itself
	 * when the matching mapping has a null old value.
	 */
	public String getOldValueForNewValue(String newv) {
		Mapping m = getMappingForNewValue(newv); 
		if (m != null) {
			String old = m.getOldValue();
			if (old != null) {
				return old;
			}
			else {
				return newv;
			}
		}
		return null;
	}
	
	public boolean hasMapper() {
		return (this.mapper != null);
	}
	
	public void setMapper(AbstractPropertyValueMapper inst) {
		this.mapper = inst;
	}
	
	/**
	 * If the mapper fails, the error is printed and the raw property value is returned, so one bad
	 * value doesn't stop the caller.
	 */
	public String getValue(DB db, DBObject dbo, String propName) {
		if (hasMapper()) {
			try {
				return mapper.mapValue(db, dbo, propName);
			}
			catch (ValueMapperException vme) {
				vme.printStackTrace();
				return (String) dbo.get(propName);
			}
		}
		return (String) dbo.get(propName);
	}
	
	public void deInit() {
		if (hasMapper()) {
			mapper.deInit();
		}
	}
}
