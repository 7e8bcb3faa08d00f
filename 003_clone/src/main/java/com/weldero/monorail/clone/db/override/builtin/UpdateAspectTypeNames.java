/*
 * Pass-through override: initialize keeps nothing and apply returns every value unchanged, null
 * included.
 */
package com.weldero.monorail.clone.db.override.builtin;

import com.weldero.monorail.clone.db.override.AbstractOverrideDefinition;

public class UpdateAspectTypeNames extends AbstractOverrideDefinition {

    public void initialize(String key, String value) {
    }

    public String apply(String currValue) {
    	return currValue;
    }
}
