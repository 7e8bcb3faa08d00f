/*
 * Cuts values longer than the configured maximum; shorter values and null are returned unchanged.
 */
package com.weldero.monorail.clone.db.override;

public class TruncateDefinition extends AbstractOverrideDefinition {
	int maxLength = 0;
	
	@Override
	public void initialize(String key, String value) {
		maxLength = Integer.parseInt(value);
	}

	@Override
	public String apply(String currValue) {
		if (currValue == null) return currValue; 
		int l = currValue.length();
		// With maxLength 4, 0123456789 gives 0123, while 0123 is kept.
		if (l>maxLength) {
			return currValue.substring(0,maxLength);
		}
		// default behavior - return the original value:
		return currValue;
	}

}
