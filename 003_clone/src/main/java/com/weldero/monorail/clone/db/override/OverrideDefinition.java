package com.weldero.monorail.clone.db.override;

public class OverrideDefinition extends AbstractOverrideDefinition {
    // the value that always replaces the current one
    String value;

    public void initialize(String key, String value) {
        // Only the exact lowercase text "null" makes apply return null for every value.
        if (value.equals("null")) value=null;
        this.value = value;
    }

    public String apply(String currValue) {
        return this.value;
    }
}
