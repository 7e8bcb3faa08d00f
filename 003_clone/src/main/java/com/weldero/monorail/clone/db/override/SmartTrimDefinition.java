/*
 * Normalises string values by trimming, using the default chosen at initialization for null input.
 */
package com.weldero.monorail.clone.db.override;

/**
 * Trims values; blank values become a single space,
 * null values become the configured default.
 */
public class SmartTrimDefinition extends AbstractOverrideDefinition {
	String defaultValue;
	
	@Override
	public void initialize(String key, String value) {
		// The literal null in any letter case sets the default to null, so null input stays null.
		if (value.equalsIgnoreCase("null")) defaultValue=null;
		else this.defaultValue = value;
	}

	@Override
	public String apply(String currValue) {
		if (currValue == null) return defaultValue;
		String r = currValue.trim();
		// For example, '  ab ' gives 'ab', while '   ' trims to empty and is returned as ' '.
		if (r.length() == 0) {
			if (lgr.isDebugEnabled()) 
				lgr.debug("Value '" + currValue + "' replaced with ' '");
			return " ";
		} else {
			if (lgr.isDebugEnabled()) 
				lgr.debug("Value '" + currValue + "' replaced with '" + r + "'");
			return r;
		}
	}

}
