/*
 * Replaces every match of a pattern taken from the override key with the configured value; null
 * passes through.
 */
package com.weldero.monorail.clone.db.override;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpDefinition extends AbstractOverrideDefinition {
    Pattern pattern;
    String replacement;

	@Override
	public void initialize(String key, String value) {
		// key ends with (<exp>)
		int pos1 = key.lastIndexOf("(");
		// For the key odtype.f.regexp([0-9]), the text between the last ( and the final character
		// gives [0-9].
		String exp = key.substring(pos1+1, key.length()-1);
		pattern = Pattern.compile(exp);
		replacement = value;
	}

	@Override
	public String apply(String currValue) {
		if (currValue != null) {
		    Matcher matcher = pattern.matcher(currValue);
			return matcher.replaceAll(replacement);
		}
		else {
			return currValue;
		}
	}

}
