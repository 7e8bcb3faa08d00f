/*
 * Holds one aspect mapping: an aspect name and its source and target table names, all mutable.
 * Equality compares all three names exactly, which TableMap relies on for duplicate checks and
 * getIndexOf.
 */
package com.weldero.monorail.clone.utils;

public class TableMapEntry {

    String aspectName;
    String sourceTableName;
    String targetTableName;

    public TableMapEntry (String aspectName, String sourceTableName, String targetTableName) {
        this.aspectName = aspectName;
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
    }

    public String getAspectName() {
        return aspectName;
    }

    public void setAspectName(String aspectName) {
        this.aspectName = aspectName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    @Override
    public String toString() {
        return "TableMapEntry [aspectName=" + aspectName + ", sourceTableName=" + sourceTableName + ", targetTableName="
                + targetTableName + "]";
    }

    @Override
    public boolean equals (Object en) {
        // The argument is cast without a type check, so it must be a TableMapEntry, and this
        // entry's three names must be non-null; case counts, so "T" and "t" differ.
        TableMapEntry that = (TableMapEntry)en;
        return this.getAspectName().equals(that.getAspectName()) &&
                this.getSourceTableName().equals(that.getSourceTableName()) &&
                this.getTargetTableName().equals(that.getTargetTableName());
    }
}
