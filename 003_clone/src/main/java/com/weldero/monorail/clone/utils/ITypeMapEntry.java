/*
 * Holds the six strings of one type mapping: name, i_type and id, each for source and target, all
 * set only by the constructor. Five getters expose them; sourceTypeName has none.
 */
package com.weldero.monorail.clone.utils;

/**
 * Holds one type's name, i_type value and type id in the source and in the target.
 */
public class ITypeMapEntry {

    /**
     * The fields are package-private and not final, so code in this package can read or change
     * them directly.
     */
    String sourceTypeName;
    String targetTypeName;
    String sourceIType;
    String targetIType;
    String sourceID;
    String targetID;

    /**
     * The arguments come in pairs, source before target: names first, then i_type values, then
     * ids.
     */
    public ITypeMapEntry(String sourceTypeName, String targetTypeName, String sourceIType, String targetIType, String sourceID, String targetID) {
        this.sourceTypeName = sourceTypeName;
        this.targetTypeName = targetTypeName;
        this.sourceIType = sourceIType;
        this.targetIType = targetIType;
        this.sourceID = sourceID;
        this.targetID = targetID;
    }

    public String getTargetTypeName() {
        return targetTypeName;
    }

    public String getSourceIType() {
        return sourceIType;
    }

    public String getTargetIType() {
        return targetIType;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getTargetID() {
        return targetID;
    }
}
