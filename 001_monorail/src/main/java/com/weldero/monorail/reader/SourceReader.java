package com.weldero.monorail.reader;

/**
 * Interface class that all the reader implementation should implement.
 */
public interface SourceReader {

    /**
     * Does the file/db connection initialisation
     *
     * @throws Exception
     */
    public void init() throws Exception;

    /**
     * Read the next row of data from the input file/db.
     *
     * @return Generic object returned.
     * @throws Exception
     */
    public Object getNextRow() throws Exception;

    /**
     * Close the connection of the reader.
     *
     * @throws Exception
     */
    public void close() throws Exception;
}
