package com.weldero.monorail.reader;

/**
 * Reader bean to get the details of the source system.
 */
public class ReaderBean {

    /**
     * CSV or XL filename
     */
    String msFileName = null;

    /**
     * CSV delimiter
     */
    char msCsvSeperator = '\0';

    /**
     * JDBC Driver name
     */
    String msSourceDriver = null;

    /**
     * Database Connection URL
     */
    String msSrcConnURL = null;

    /**
     * Connection user name.
     */
    String msSrcUsername = null;

    /**
     * Password for the connection
     */
    String msSrcPassword = null;

    /** XL Reader only : Sheet No */
    int sheetNo = 0;
    /** XL Reader only : Last column number */
    int lastColumnNo = 0;


    public ReaderBean() {

    }

    /**
     * Settings for an Excel source. sheetNo is the zero-based sheet index. lastColNo is the column
     * index at which reading stops, exclusive.
     */
    public ReaderBean(String lsFileName,int sheetNo, int lastColNo) {
        this.msFileName = lsFileName;
        this.sheetNo = sheetNo;
        this.lastColumnNo = lastColNo;
    }

    /**
     * Settings for a CSV source; only the file name and separator are set.
     */
    public ReaderBean(String lsFileName, char lsCsvSeperator) {
        this.msFileName = lsFileName;
        this.msCsvSeperator = lsCsvSeperator;
    }

    /**
     * Settings for a database source. Each constructor fills only its own source's fields and
     * leaves the others null or zero.
     */
    public ReaderBean(String lsSrcDriver, String lsSrcConnURL,
                      String lsSrcUserName, String lsSrcPassword) {
        this.msSourceDriver = lsSrcDriver;
        this.msSrcConnURL = lsSrcConnURL;
        this.msSrcUsername = lsSrcUserName;
        this.msSrcPassword = lsSrcPassword;
    }

    public String getSourceDriver() {
        return msSourceDriver;
    }

    public String getSrcConnURL() {
        return msSrcConnURL;
    }

    public String getSrcUsername() {
        return msSrcUsername;
    }

    public String getSrcPassword() {
        return msSrcPassword;
    }

    public String getFileName() {
        return msFileName;
    }

    public char getCsvSeperator() {
        return msCsvSeperator;
    }

    public int getSheetNo() {
        return sheetNo;
    }

    public void setSheetNo(int sheetNo) {
        this.sheetNo = sheetNo;
    }

    public int getLastColumnNo() {
        return lastColumnNo;
    }

    public void setLastColumnNo(int lastColumnNo) {
        this.lastColumnNo = lastColumnNo;
    }
}
