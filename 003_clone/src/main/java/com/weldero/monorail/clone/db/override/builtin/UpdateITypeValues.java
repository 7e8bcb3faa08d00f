/*
 * Translates a source IType value to its target IType through the type map taken from the map
 * access. Values without an entry, and null, pass through.
 */
package com.weldero.monorail.clone.db.override.builtin;

import com.weldero.monorail.clone.db.override.AbstractOverrideDefinition;
import com.weldero.monorail.clone.utils.IMapAccess;
import com.weldero.monorail.clone.utils.ITypeMap;

import org.apache.log4j.Logger;

public class UpdateITypeValues extends AbstractOverrideDefinition {
	
	ITypeMap itypeMap;

	@Override
	public void initializeWithMap(String key, String value, IMapAccess map) {
		// The key and value are ignored; the map access must not be null here, or the call fails.
		itypeMap = map.getITypeMap();
	}

	@Override
    public String apply(String currValue) {
    	if (currValue!=null) {
    		if (itypeMap.getEntryForSourceIType(currValue)==null) {
    			return currValue;
    		}
    		else {
    			String newValue = itypeMap.getEntryForSourceIType(currValue).getTargetIType();
    			if (null == newValue) {
    				// When the entry has no target, the value without its first character is used:
    				// X123 becomes 123.
    				newValue = currValue.substring(1);
    			}
    			return newValue ; 
    		}
    	}
    	else
    		return currValue;
    }

	
	@Override
	public void initialize(String key, String value) {
		Logger.getLogger(this.getClass()).error("initialize(..) method is obsolete for override " + this.getClass().getName()) ;
	}
}
