/*
 * Forces values to exactly the configured length: longer ones are cut, shorter ones get trailing
 * spaces, and null becomes all spaces.
 */
package com.weldero.monorail.clone.db.override;

/**
 * Pads values with spaces, or cuts them, to a fixed length
 */
public class SmartPadDefinition extends AbstractOverrideDefinition {
	int padLength = -1;
	String padding = null;

	@Override
	public void initialize(String key, String value) {
		padLength = Integer.parseInt(value);
		StringBuffer temp = new StringBuffer();
		for (int i = 0; i < padLength; i++) {
			temp.append(" ");
		}
		padding = temp.toString();
	}

	@Override
	public String apply(String currValue) {
		if (currValue==null) return padding;
		int l = currValue.length();
		// With padLength 5, 0123456789 becomes 01234, and 012 becomes 012 plus two spaces taken
		// from the prebuilt padding.
		if (l>=padLength) return currValue.substring(0, padLength);
		else {
			// pad...
			return currValue + padding.substring(0, padLength-l);
		}
	}

}
