package com.weldero.monorail.reader;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a CSV file whose first record is the header. Each later record becomes a map from header
 * name to field value.
 */
public class CSVTypeReader implements SourceReader {
    private static final Logger lgr = LogManager.getLogger(CSVTypeReader.class);
    /**
     * CSVReader to read the CSV file.
     */
    CSVReader csvReader = null;

    /**
     * File name
     */
    String fileName = null;

    /**
     * CSV seperator
     */
    char csvSeperator = '\0';
    /**
     * CSV Header.
     */
    String[] csvRowHeader = null;

    public CSVTypeReader() {
    }

    public CSVTypeReader(ReaderBean bean) {
        this.fileName = bean.getFileName();
        this.csvSeperator = bean.getCsvSeperator();
    }

    public String getFileName() {
        return fileName;
    }

    public char getCsvSeperator() {
        return csvSeperator;
    }

    public String[] getCsvRowHeader() {
        return csvRowHeader;
    }

    public void setCsvRowHeader(String[] csvRowHeader) {
        this.csvRowHeader = csvRowHeader;
    }

    @Override
    public void init() throws IOException {
        String fileToRead = getFileName();
        // Only the ending of the name is compared, ignoring case, so "data.CSV" is
        // accepted. A name with no dot is rejected.
        if (!fileToRead.regionMatches(true, fileToRead.length() - 4, ".csv", 0, 4)) {
            lgr.error("Cannot read a file other than CSV. " +
                    "Please specify a CSV file and re-run the Adaptor");
            // Reports the problem to the caller instead of ending the JVM.
            throw new IOException("Cannot read a file other than CSV: " + fileToRead);
        }
        lgr.info("Reading input CSV File :" + fileToRead);

        // The escape character is NUL, opencsv's "no escape" value, so backslashes stay as literal
        // text. Only double quotes group fields.
        csvReader = new CSVReader(
                new InputStreamReader(
                        new FileInputStream(fileToRead), "UTF-8"),
                csvSeperator, '"', (char) 0
        );
        // The header record is consumed here, so getNextRow starts at the first data record. For
        // an empty file this is null.
        csvRowHeader = csvReader.readNext();
    }

    @Override
    public Map<String, String> getNextRow() throws IOException {
        Map<String, String> rowData = new HashMap<String, String>();
        String[] csvRowData = csvReader.readNext();
        if (csvRowData == null)
            return null;
        // Loops over the shorter of header and record. Missing fields are left out of the map and
        // extra fields are dropped. With a duplicate header name, the later column wins.
        for (int i = 0; i < Math.min(csvRowHeader.length, csvRowData.length); i++) {
            rowData.put(csvRowHeader[i], csvRowData[i]);
        }
        return rowData;
    }

    @Override
    public void close() throws IOException {
        if (csvReader != null)
            csvReader.close();
    }
}
