/*
 * Pairs one row of single-valued attributes, held as a DBObject, with the repeating attribute set
 * of the same object, so the combo transform and its writer handle both together; either part can
 * be replaced through the setters.
 */
package com.weldero.monorail.tools.transform.engine;

import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;

public class ComboObject {
    private DBObject single;
    private RepeatingAttributeSet repeating;

    public ComboObject(DBObject single, RepeatingAttributeSet repeating) {
        this.single = single;
        this.repeating = repeating;
    }

    public DBObject getSingle() {
        return single;
    }

    public void setSingle(DBObject single) {
        this.single = single;
    }

    public RepeatingAttributeSet getRepeating() {
        return repeating;
    }

    public void setRepeating(RepeatingAttributeSet repeating) {
        this.repeating = repeating;
    }

    /**
     * Appends the single part, then the repeating part, with no separator between them.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(single.toString());
        sb.append(repeating.toString());
        return sb.toString();
    }
}
