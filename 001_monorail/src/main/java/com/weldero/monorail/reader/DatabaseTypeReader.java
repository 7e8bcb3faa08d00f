/*
 * Streams rows from a JDBC query as maps of lower-cased column name to string value. The
 * constructor copies connection settings from a ReaderBean, init opens the connection and caches
 * its metadata, and executeQuery runs a statement and records each result column's name and type
 * code. getNextRow walks that result one row per call, using the recorded types to format
 * timestamp columns. Calls must follow that order: before executeQuery, getNextRow finds no result
 * and returns null.
 */
package com.weldero.monorail.reader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the rows of data from a database table or a joined table based on select query
 *
 */
public class DatabaseTypeReader implements SourceReader {

    private static final Logger LOGGER = LogManager.getLogger(DatabaseTypeReader.class);
    /**
     * Database connection URL
     */
    String msConnURL = null;

    /**
     * Database User name
     */
    String msUsername = null;

    /**
     * User password
     */
    String msPassword = null;

    /**
     * JDBC driver class name
     */
    String msDriver = null;

    /**
     * Column name and Type
     */
    Map<String, Integer> columnNameTypeMap = null;

    /**
     * Opened by init and shared by every statement that executeQuery creates.
     */
    Connection con = null;

    ResultSet result = null;

    Statement stmt = null;

    /**
     * Cached by init; getNextRow reads its product name to choose the replacement date for empty
     * timestamps.
     */
    DatabaseMetaData dbType = null;


    public DatabaseTypeReader() {

    }

    public DatabaseTypeReader(ReaderBean bean) {
        this.msDriver = bean.getSourceDriver();
        this.msConnURL = bean.getSrcConnURL();
        this.msUsername = bean.getSrcUsername();
        this.msPassword = bean.getSrcPassword();
    }

    @Override
    public void init() throws SQLException, ClassNotFoundException {
        // Loads the driver class named in the bean before asking DriverManager for a connection.
        Class.forName(getDriver());
        con = DriverManager.getConnection(getConnURL(), getUsername(),
                getPassword());
        dbType = con.getMetaData();
    }

    @Override
    public Map<String, Object> getNextRow() throws SQLException {
        // Result is null until executeQuery runs; advancing the cursor here means each call
        // consumes one row.
        if (result != null && result.next()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Map<String, Integer> columns = getColumnNameAndType();
            Map<String, Object> rowData = new HashMap<String, Object>();
            // The map holds one entry per column name, so duplicate names, as a join may give, are
            // read only once.
            for (Map.Entry<String, Integer> entry : columns.entrySet()) {
                String colValue = null;
                String colName = entry.getKey();
                LOGGER.debug("Col name:" + colName);
                // Type code 93 marks columns that are read through getTimestamp and formatted as
                // yyyy/MM/dd HH:mm:ss.
                if (columns.get(colName) == 93) {
                    if (result.getString(colName) == null ||
                            result.getString(colName).equals("1-01-01 00:00:00") ||
                            result.getString(colName).equals("1753-01-01 00:00:00")) {
                        // Null values and the two listed floor dates become a fixed date:
                        // 0001/01/01 when the product name equals oracle in any case, else
                        // 1753/01/01.
                        if (dbType.getDatabaseProductName().equalsIgnoreCase("oracle")) {
                            colValue = "0001/01/01 00:00:00";
                        } else {
                            colValue = "1753/01/01 00:00:00";
                        }
                    } else {
                        Timestamp tv = result.getTimestamp(colName);
                        colValue = formatter.format(tv);
                    }
                } else {
                    colValue = result.getString(colName);
                }
                LOGGER.debug("Value for column is:" + colValue);
                // Keys are lower-cased, so column names differing only in case overwrite each
                // other.
                rowData.put(colName.toLowerCase(), colValue);
            }
            return rowData;
        } else {
            // Both "no query run yet" and "end of rows" return null, which callers take as the end
            // of input.
            System.err.println("There are no rows to process.. ");
            return null;
        }
    }

    @Override
    public void close() {
        // Result set, statement and connection are each closed in their own try, so one failure
        // does not skip the rest.
        if (result != null) {
            try {
                result.close();
            } catch (Exception e) {
                System.err.println(" Error while closing the resultset. " + e.getMessage());
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                System.err.println(" Error while closing the resultset. " + e.getMessage());
            }
        }
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
                System.err.println(" Error while closing the resultset. " + e.getMessage());
            }
        }
    }

    public boolean executeQuery(String query) throws SQLException {
        // Closing the old statement also closes its result set, so any unread rows of an earlier
        // query are dropped.
        if (stmt != null) {
            stmt.close();
        }
        stmt = con.createStatement();
        result = stmt.executeQuery(query);
        // Rebuilds the column map for the new result; getNextRow depends on the two matching.
        initialiseColumnHeader(result);
        return true;
    }

    /**
     * Read the column header for the ResultSet
     *
     * @param resultSet Resultset object
     */
    private void initialiseColumnHeader(ResultSet resultSet) throws SQLException {
        ResultSetMetaData resultmd = resultSet.getMetaData();
        int columnCount = resultmd.getColumnCount();
        columnNameTypeMap = new HashMap<String, Integer>();
        for (int index = 1; index <= columnCount; index++) {
            String colName = resultmd.getColumnName(index);
            LOGGER.debug("Col name:" + colName);
            int colType = resultmd.getColumnType(index);
            columnNameTypeMap.put(colName, colType);
        }
    }

    public Map<String, Integer> getColumnNameAndType() {
        return columnNameTypeMap;
    }

    public String getConnURL() {
        return msConnURL;
    }

    public String getUsername() {
        return msUsername;
    }

    public String getPassword() {
        return msPassword;
    }

    public String getDriver() {
        return msDriver;
    }
}
