/*
 * Keeps an ordered list of entries, each pairing an aspect name with a source and a target table
 * name. Entries come from Properties, a file or a Reader, keyed as number_of_aspects plus
 * table.N.aspectName, sourceTableName and targetTableName with N from 0, and store writes the same
 * keys so load can read its output back. All addEntry variants funnel into one method that can
 * insert at a position and skip duplicates; lookups scan in order and return the first match or
 * null.
 */
package com.weldero.monorail.clone.utils;

import com.weldero.monorail.api.util.PropertyUtility;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TableMap {

    ArrayList<TableMapEntry> _map;

    private static final String NEWLINE = "\r\n";

    private Logger lgr = Logger.getLogger(getClass());

    /**
     * The %d takes the 0-based entry index, so entry 0 reads table.0.aspectName,
     * table.0.sourceTableName and table.0.targetTableName.
     */
    private static final String ASPECT_COUNT = "number_of_aspects";
    private static final String ASPECT_NAME_ENTRY = "table.%d.aspectName";
    private static final String ASPECT_SOURCE_TABLE_ENTRY = "table.%d.sourceTableName";
    private static final String ASPECT_TARGET_TABLE_ENTRY = "table.%d.targetTableName";

    public TableMap() {
        clear();
    }

    public TableMap(String fileName)
    {
        init (fileName);
    }

    public TableMap(Properties props)
    {
        init (props);
    }

    private void init (String fileName) {

        init ( PropertyUtility.readFromFile(fileName) );
    }

    /**
     * A missing number_of_aspects makes Integer.parseInt throw NumberFormatException, which is
     * logged and rethrown so the constructor fails; a missing name key only leaves that field
     * null.
     */
    private void init(Properties props) {
        clear();

        try {
            //get the table from Properties and add it to the table map
            int count = Integer.parseInt(props.getProperty(ASPECT_COUNT));
            for (int i = 0; i < count; i++) {
                String aspectName = props.getProperty(String.format(ASPECT_NAME_ENTRY, i));
                String sourceTableName = props.getProperty(String.format(ASPECT_SOURCE_TABLE_ENTRY, i));
                String targetTableName = props.getProperty(String.format(ASPECT_TARGET_TABLE_ENTRY, i));
                this._map.add(new TableMapEntry(aspectName, sourceTableName, targetTableName));
            }
            lgr.info("Read " + count + " entries from aspect table map");
        }
        catch (Exception e) {
            lgr.error("Invalid table aspect map", e);
            throw e;
        }
    }

    public void clear() {

        // Create an list to contain the aspect table definitions

        _map = new ArrayList<TableMapEntry>();
    }

    public int getSize() {
        return _map.size();
    }

    /**
     * Add entry
     *
     * @param en Entry to add
     * @param position Index to insert at, or -1 to append
     * @param checkForDuplicate True to skip entries already present
     */
    public void addEntry(TableMapEntry en, int position, boolean checkForDuplicate) {
        // Duplicates are judged by TableMapEntry.equals, comparing all three names with case;
        // position -1 appends, any other value goes to ArrayList.add, which shifts later entries
        // back, so inserting at 0 into [a, b] gives [new, a, b], and a position above the size
        // throws IndexOutOfBoundsException.
        if (checkForDuplicate) {
            if (getIndexOf(en) != -1) return;  		// entry already present
        }

        if (position == -1)
            _map.add(en);
        else _map.add(position, en);
    }

    public void addEntry(TableMapEntry en) {
        addEntry(en, -1, false);
    }

    public void addEntry (String aspectName, String sourceTableName, String targetTableName)
    {
        addEntry ( new TableMapEntry(aspectName, sourceTableName, targetTableName), -1, false );
    }

    public void addEntryAt(TableMapEntry en, int position) {
        addEntry(en, position, false);
    }

    public void addEntryAt (String aspectName, String sourceTableName, String targetTableName, int position)
    {
        addEntry ( new TableMapEntry(aspectName, sourceTableName, targetTableName), position, false );
    }

    /**
     * The New variants skip an entry already present; the others always add.
     */
    public void addNewEntry(TableMapEntry en) {
        addEntry(en, -1, true);
    }

    public void addNewEntry (String aspectName, String sourceTableName, String targetTableName)
    {
        addEntry ( new TableMapEntry(aspectName, sourceTableName, targetTableName), -1, true );
    }

    public void addNewEntryAt(TableMapEntry en, int position) {
        addEntry(en, position, true);
    }

    public void addNewEntryAt (String aspectName, String sourceTableName, String targetTableName, int position)
    {
        addEntry ( new TableMapEntry(aspectName, sourceTableName, targetTableName), position, true );
    }

    public TableMapEntry getEntryAt (int ix) {

        // An index at or past the end gives null; ix must not be negative, since that reaches the
        // list and throws.
        if ( ix < _map.size() )
            return _map.get(ix);
        return null;
    }

    public TableMapEntry getEntryForAspectName(String aspectName) {
        for (TableMapEntry en: _map) {
            // Aspect names match with case, while the source and target table lookups ignore case.
            if (en.getAspectName().equals(aspectName)) return en;
        }
        return null;
    }

    public TableMapEntry getEntryForSourceTableName(String sourceTableName) {
        for (TableMapEntry en: _map) {
            if (en.getSourceTableName().equalsIgnoreCase(sourceTableName)) return en;
        }
        return null;
    }

    public int getIndexOf (TableMapEntry enToFind) {
        for (int ix=0; ix<_map.size(); ix++) {
            if ( _map.get(ix).equals(enToFind) ) return ix;
        }
        return -1;
    }

    public TableMapEntry getEntryForTargetTableName(String targetTableName) {
        for (TableMapEntry en: _map) {
            if (en.getTargetTableName().equalsIgnoreCase(targetTableName)) return en;
        }
        return null;
    }

    /**
     * Iterates the live list; adding entries during iteration makes the iterator throw
     * ConcurrentModificationException.
     */
    public Iterator<TableMapEntry> getEntries() {
        return _map.iterator();
    }

    public void store ( Writer wr, String comment ) throws IOException {
	wr.write(comment + NEWLINE);
        wr.write("number_of_aspects=" + _map.size() + NEWLINE);

        // Writes in list order with the index as N, so reloading restores the same order.
        for (int ix=0; ix<_map.size(); ix++) {
            TableMapEntry en = _map.get(ix);
            wr.write("table." + ix + ".aspectName=" + en.getAspectName() + NEWLINE);
            wr.write("table." + ix + ".sourceTableName=" + en.getSourceTableName() + NEWLINE);
            wr.write("table." + ix + ".targetTableName=" + en.getTargetTableName() + NEWLINE);
        }
        wr.close();
    }

    public void load ( Reader rd ) throws IOException {

        // Unlike the constructors, load does not clear first, so entries are appended: with 2
        // present and a file holding 3, the size becomes 5. The reader is closed after reading.
        Properties props = new Properties();
        props.load(rd);
        rd.close();

        int count = Integer.parseInt(props.getProperty("number_of_aspects"));
        for (int i=0; i<count; i++) {
            String thisAspectName = props.getProperty("table." + i + ".aspectName");
            String thisSourceTableName = props.getProperty("table." + i + ".sourceTableName");
            String thisTargetTableName = props.getProperty("table." + i + ".targetTableName");

            addEntry ( thisAspectName, thisSourceTableName, thisTargetTableName );
        }
    }
}
