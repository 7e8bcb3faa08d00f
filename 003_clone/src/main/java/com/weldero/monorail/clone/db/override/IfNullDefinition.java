package com.weldero.monorail.clone.db.override;

public class IfNullDefinition extends AbstractOverrideDefinition {
    // the value to replace the current one with, if it's null
    String value;

    public void initialize(String key, String value) {
        this.value = value;
    }

    public String apply(String currValue) {
        // Empty text and a single space count as null too; two spaces or any other text are
        // returned unchanged.
        if (currValue==null || "".equals(currValue) || " ".equals(currValue)) {
            // the value has to be replaced
        	lgr.debug("Value is null, replacing with " + value);
            return this.value;
        } else {
            return currValue;
        }
    }
}
