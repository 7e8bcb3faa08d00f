/*
 * Indexes each iType mapping entry six ways, by source and target type name, iType and ID, so a
 * lookup by any one of them returns the whole entry. addEntry writes the same entry into all six
 * hash maps, each getter reads one map and returns null for unknown keys, and store writes entries
 * as key=value lines.
 */
package com.weldero.monorail.clone.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ITypeMap {

    Map<String, ITypeMapEntry> bySourceName;
    Map<String, ITypeMapEntry> byTargetName;
    Map<String, ITypeMapEntry> bySourceIType;
    Map<String, ITypeMapEntry> byTargetIType;
    Map<String, ITypeMapEntry> bySourceID;
    Map<String, ITypeMapEntry> byTargetID;

    private static final String NEWLINE = "\r\n";

    public ITypeMap() {
        clear();
    }

    public void clear() {

        // Create one hashmap per lookup key

        bySourceName = new HashMap<String, ITypeMapEntry>();
        byTargetName = new HashMap<String, ITypeMapEntry>();

        bySourceIType = new HashMap<String, ITypeMapEntry>();
        byTargetIType = new HashMap<String, ITypeMapEntry>();

        bySourceID = new HashMap<String, ITypeMapEntry>();
        byTargetID = new HashMap<String, ITypeMapEntry>();
    }

    public int getSize() {
        // Counts only distinct source names; since each map replaces on a repeated key, the six
        // maps can differ in size.
        return bySourceName.size();
    }

    /**
     * Add entry built from the given source and target names, iTypes and IDs
     */
    public void addEntry(String sourceTypeName, String targetTypeName, String sourceIType, String targetIType, String sourceID, String targetID) {

        ITypeMapEntry en = new ITypeMapEntry(sourceTypeName, targetTypeName, sourceIType, targetIType, sourceID, targetID);

        // Keep track of the entry in each lookup map

        bySourceName.put(sourceTypeName, en);
        byTargetName.put(targetTypeName, en);

        bySourceIType.put(sourceIType, en);
        byTargetIType.put(targetIType, en);

        bySourceID.put(sourceID, en);
        byTargetID.put(targetID, en);
    }

    public ITypeMapEntry getEntryForSourceTypeName(String sourceTypeName) {
        return bySourceName.get(sourceTypeName);
    }

    public ITypeMapEntry getEntryForTargetTypeName(String targetTypeName) {
        return byTargetName.get(targetTypeName);
    }

    public ITypeMapEntry getEntryForSourceIType(String sourceIType) {
        return bySourceIType.get(sourceIType);
    }

    public ITypeMapEntry getEntryForTargetIType(String targetIType) {
        return byTargetIType.get(targetIType);
    }

    public ITypeMapEntry getEntryForSourceID(String sourceID) {
        return bySourceID.get(sourceID);
    }

    public ITypeMapEntry getEntryForTargetID(String targetID) {
        return byTargetID.get(targetID);
    }

    public Set<String> getSourceITypes() {
        // Returns the map's live key set view, so it grows with later addEntry calls; after clear
        // it still refers to the old map.
        return bySourceIType.keySet();
    }

    public Set<String> getTargetITypes() {
        return byTargetIType.keySet();
    }

    public void store ( Writer wr, String comment ) throws IOException {
        wr.write(comment + NEWLINE);
        wr.write("number_of_types=" + bySourceName.size() + NEWLINE);

        // HashMap order is unspecified, so line order can vary between runs; the count written
        // above equals the number of source names written here.
        for (String key: bySourceName.keySet()) {
            ITypeMapEntry en = bySourceName.get(key);
            wr.write("source." + key + ".source-itype=" + en.getSourceIType() + NEWLINE);
            wr.write("source." + key + ".source-id=" + en.getSourceID() + NEWLINE);
            wr.write("source." + key + ".target-name=" + en.getTargetTypeName() + NEWLINE);
            wr.write("source." + key + ".target-itype=" + en.getTargetIType() + NEWLINE);
            wr.write("source." + key + ".target-id=" + en.getTargetID() + NEWLINE);
        }
        // Closes the writer, so callers cannot write more to it afterwards.
        wr.close();
    }

}
