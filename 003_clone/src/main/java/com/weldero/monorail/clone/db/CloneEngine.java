/*
 * Copies one table's rows from a source database to a target database over JDBC, reconciling
 * column lists, placeholder dates and value binding between Oracle, SQL Server, PostgreSQL and
 * DB2. migrateTable opens both connections and reads source and target column metadata. From that
 * it builds a quoted SELECT list, an INSERT statement and parallel per-column lists for source
 * name, date flag and bind type. It then counts rows, optionally truncates the target, and streams
 * source rows into a prepared INSERT, sent one by one or in JDBC batches and committed every
 * configured number of batches. Each value passes through overrides, default-date translation,
 * null defaulting and length limits before it is bound. A shared CloneThreadStatus records
 * progress, and a stop file can pause the run before connecting and at batch boundaries.
 */
package com.weldero.monorail.clone.db;

import com.weldero.monorail.clone.db.override.OverrideSet;
import com.weldero.monorail.clone.utils.IMapAccess;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Holds configuration and connection state for one engine. migrateTable opens the shared source
 * and target connection fields on every call and closes them at the end, so calls on one instance
 * must not overlap.
 */
public class CloneEngine {

    private CloneEngineParameters _params;
    /**
     * Used only to prefix log lines so output from several engines can be told apart.
     */
    private int _engineID;
    /**
     * Opened by initConnections with autocommit off, so target writes persist only through the
     * explicit commits in migrateTable; closed by dropConnections.
     */
    private java.sql.Connection _sourceConn,_targetConn;
    /**
     * Prepended verbatim to table names in every generated statement, so each must carry its own
     * separator; for example, prefix 'schema.' with table 'T' yields 'schema.T'.
     */
    private String _sourcePrefix, _targetPrefix;

    private OverrideSet overrides;
    /**
     * Set on each migrateTable call from that table's OverrideSet; when false, the per-value
     * override step in the row loop is skipped.
     */
    private boolean bHasOverrides;

    /**
     * Live progress record for this engine: current table, maximum and current row, error and
     * duplicate counts, and paused state.
     */
    private CloneThreadStatus myStatus = new CloneThreadStatus();

    private Logger lgr = Logger.getLogger(getClass());

    /**
     * Exact source-side string forms that are treated as placeholder dates; filled by
     * initDefaultDates from the source URL.
     */
    private String[] sourceDefaultDates;
    /**
     * Replacement written for any matched placeholder date and, on tables whose names do not end
     * in _r, for null TIME and TIMESTAMP values.
     */
    private String targetDefaultDate;
    /**
     * True only when system property APPEND_HINT equals "true" exactly, with case significant; the
     * hint text is then placed after INSERT in every insert statement.
     */
    private boolean bAppendHint;

    /**
     * Names a system property holding a comma-separated list of column names whose null _id values
     * stay null instead of receiving the placeholder ID.
     */
    private static final String EXEMPT_ID_FROM_DEFAULT = "EXEMPT_ID_FROM_DEFAULT";
    /**
     * Names a system property giving a pause in milliseconds before a segmented copy. A value that
     * does not parse as a long makes the pause be skipped with a warning.
     */
    private static final String INIT_PAUSE = "INIT_PAUSE";

    private static final String APPEND_HINT = "APPEND_HINT";

    /**
     * Loaded only when EXEMPT_ID_FROM_DEFAULT is set, and then kept for later calls on this
     * instance; null means no column is exempt.
     */
    String[] exemptedIdList = null;
    IMapAccess _mapAccess;

    /**
     * Any exception during setup is logged as fatal and not rethrown, so a failing instance can be
     * left without default dates. _params must be set before initDefaultDates, because that method
     * reads both JDBC URLs.
     */
    public CloneEngine(CloneEngineParameters params) {
        try {
            _params = params;
            _engineID = params.getEngineID();
            _mapAccess = params.getMapAccess();

            lgr.info("[CloneEngine-" + getEngineID() + "] Initialising");
            initDefaultDates();
            bAppendHint = "true".equals(System.getProperty(APPEND_HINT));
            lgr.info("AppendHint="+bAppendHint);
        } catch (Exception e) {
            e.printStackTrace();
            lgr.fatal("[CloneEngine-" + getEngineID() + "] Exception creating CloneEngine instance: " + e.getMessage(), e);
        }
    }

    /**
     * Picks the source placeholder strings by source kind and a single replacement by target kind.
     * Oracle and DB2 sources share one list, SQL Server and PostgreSQL share another, and every
     * other source uses a third. Matching later is by exact string, so '0001-01-01 00:00:00.0'
     * matches only when the driver renders the value with the same digits and separators.
     */
    private void initDefaultDates() {
        if (isSourceOracle() || isSourceDB2()) {
            sourceDefaultDates = new String[]{"1-01-01 00:00:00", "1-01-1901 00:00:00", "1-01-1970 00:00:00", "1-01-0001 00:00:00", "0001-01-01 00:00:00.0", "01-01-01", "0001-01-01 00:00:00"};

        } else if (isSourceSQLServer() || isSourcePostgre()) {
            sourceDefaultDates = new String[]{"1-01-1753 00:00:00", "1-01-1753 00:00:00.0", "1753-01-01 00:00:00.0", "1753-01-01 00:00:00"};
        } else {
            sourceDefaultDates = new String[]{"1-01-0001 00:00:00", "0001-01-01 00:00:00.0", "0001-01-01-00.00.00.000000"};
        }

        // Any target that is not Oracle, SQL Server, PostgreSQL or DB2 falls back to the SQL
        // Server form.
        if (isTargetOracle()) {
            targetDefaultDate = "0001-01-01 00:00:00";
        } else if (isTargetSQLServer()) {
            targetDefaultDate = "1-01-1753 00:00:00";
        } else if (isTargetPostgre()) {
            targetDefaultDate = "1753-01-01 00:00:00";
        } else if (isTargetDB2()) {
            targetDefaultDate = "0001-01-01 00:00:00";
        } else {
            targetDefaultDate = "1-01-1753 00:00:00";
        }
    }

    public int getEngineID() {
        return _engineID;
    }

    /**
     * Loads each driver class by name before asking DriverManager for a connection. It turns
     * autocommit off on both connections, so truncates and inserts take effect only where
     * migrateTable commits. Any failure propagates to migrateTable, whose outer catch closes
     * whatever was opened.
     */
    private void initConnections() throws Exception {
        Class.forName(_params.getSourceJdbcDriver());
        _sourceConn = DriverManager.getConnection(_params.getSourceJdbcConnection(), _params.getSourceJdbcUsername(), _params.getSourceJdbcPassword());
        _sourceConn.setAutoCommit(false);

        Class.forName(_params.getTargetJdbcDriver());
        _targetConn = DriverManager.getConnection(_params.getTargetJdbcConnection(), _params.getTargetJdbcUsername(), _params.getTargetJdbcPassword());
        _targetConn.setAutoCommit(false);

        _sourcePrefix = _params.getSourcePrefix();
        _targetPrefix = _params.getTargetPrefix();
    }

    /**
     * Rolls back the source first, which only ends its read transaction since nothing is written
     * there; a rollback failure is logged and the close still happens. Only a DB2 target in a dry
     * run is rolled back explicitly, and other targets are closed directly, so work that must
     * persist has to be committed before this runs. All errors are logged and swallowed, so it can
     * run on error paths without replacing the original exception.
     */
    private void dropConnections() {
        try {
            if (_sourceConn != null) {
                try {
                    _sourceConn.rollback();
                } catch (SQLException sqle) {
                    lgr.error("Error rolling back transaction: " + sqle.getMessage());
                }
                _sourceConn.close();
            }
            if (_targetConn != null) {
                if (_params.isDryRun() && isTargetDB2()) {
                    _targetConn.rollback();
                }
                _targetConn.close();
            }
        } catch (Exception exc) {
            lgr.error("Error dropping connections: " + exc.getMessage(), exc);
        }
    }

    /**
     * Copies the rows of sourceTableName picked by whereClause into tableName. whereClause is
     * appended verbatim after the table name, so it must be empty or text valid after FROM.
     * duplCheckField is a comma-separated column list; it turns on a per-row existence check in
     * the target and also prevents truncation. bAllowNULL false replaces nulls with defaults on
     * tables not ending in _r, and bSegment only enables the INIT_PAUSE wait. Errors while
     * counting, truncating or opening the select are logged and end the call quietly. Other errors
     * close both connections and are rethrown.
     */
    public void migrateTable(IMapAccess map, String sourceTableName, String tableName, String whereClause, String duplCheckField, boolean bAllowNULL, boolean bTruncate, boolean bSegment) throws Exception {
        lgr.info("Entering migrateTable");
        boolean isDirty = false;

        // Waits before connections are opened, so a paused engine holds no database connection.
        waitIfStopFileExists();

        try {
        initConnections();
        // Built per target table from the configured default values and the map access;
        // hasOverrides decides whether the row loop calls apply at all.
        OverrideSet overrides = new OverrideSet(tableName, _params.getDefaultValues(), _mapAccess);
        bHasOverrides = overrides.hasOverrides();

        myStatus.updateStatus(tableName);

        StringBuffer insColList = new StringBuffer();
        StringBuffer selColList = new StringBuffer();
        StringBuffer parList = new StringBuffer();
        StringBuffer dataTypeList = new StringBuffer();
        long total = 0;
        boolean bHasPartition = false;
        int selFieldCount = 0;
        int insFieldCount = 0;
        // isDate, paramType, trgColumns and srcToTrg are meant to run in parallel with the INSERT
        // placeholders: parameter ix reads entry ix - 1 of each.
        ArrayList<Boolean> isDate = new ArrayList<Boolean>();
        ArrayList<String> paramType = new ArrayList<String>();
        // Rows of this table are filtered against the configured ignore list by their i_type
        // value.
        boolean bIsObjectTypeTable = sourceTableName.equalsIgnoreCase("dmi_object_type");
        String thisColName;

        lgr.info("Migrating: " + sourceTableName + " to " + tableName + " whereClause: '" + whereClause + "' duplicateField: " + duplCheckField + " truncate: " + bTruncate + " segment: " + bSegment);

        String allExemptedId = System.getProperty(EXEMPT_ID_FROM_DEFAULT);
        if (allExemptedId != null) {
            exemptedIdList = allExemptedId.split(",");
            lgr.info("Exempted list is:" + allExemptedId);
        }

        // srcColumns holds upper-cased source names, so that target names, also upper-cased, match
        // regardless of case.
        ArrayList<String> srcColumns = new ArrayList<String>();
        ArrayList<String> trgColumns = new ArrayList<String>();
        ArrayList<String> srcToTrg = new ArrayList<String>();
        ResultSet srcCols;
        // Schema pattern by source kind: DB2 and PostgreSQL use the configured PostgreSQL prefix,
        // SQL Server uses dbo, and every other source, Oracle included, uses the upper-cased user
        // name, the form in which Oracle stores schema names.
        if (isSourceDB2()) {
            srcCols = _sourceConn.getMetaData().getColumns(null, _params.getSourcePostgresPrefix(), sourceTableName, null);
        } else if (isSourceSQLServer() || isSourcePostgre()) {
            if (isSourcePostgre()) {
                srcCols = _sourceConn.getMetaData().getColumns(null, _params.getSourcePostgresPrefix(), sourceTableName, null);
            } else {
                srcCols = _sourceConn.getMetaData().getColumns(null, "dbo", sourceTableName, null);
            }
        } else {
            srcCols = _sourceConn.getMetaData().getColumns(null, _params.getSourceJdbcUsername().toUpperCase(), sourceTableName, null);
        }
        boolean hasListAspectID = false;
        // Column 4 of DatabaseMetaData.getColumns is COLUMN_NAME; the loop also records whether
        // the source has ATTRIBUTE_LIST_ASPECT_ID.
        while (srcCols.next()) {
            String thisCol = srcCols.getString(4);
            if ((!isSourceDB2()) && (!isSourceOracle())) {
                srcColumns.add(thisCol.toUpperCase());
            } else {
                srcColumns.add(thisCol.toUpperCase());
            }
            if (thisCol.equalsIgnoreCase("ATTRIBUTE_LIST_ASPECT_ID")) {
                hasListAspectID = true;
            }
        }
        srcCols.close();

        // bHasIdentity asks for SET IDENTITY_INSERT later; bInsertFixedAspectID switches the
        // INSERT to supply a constant aspect ID.
        boolean bHasIdentity = false;
        boolean bInsertFixedAspectID = false;
        // Both fixes are opt-in through system properties compared case-insensitively with TRUE.
        boolean dmPolicyFix = "TRUE".equalsIgnoreCase(System.getProperty("DM_POLICY_FIX"));
        boolean taskNameFix = "TRUE".equalsIgnoreCase(System.getProperty("TASK_NAME_FIX"));


        ResultSet rs = null;
        // The target schema is the upper-cased user name for Oracle, DB2 and unknown targets, dbo
        // for SQL Server, and the configured target prefix for PostgreSQL.
        if (isTargetOracle() || isTargetDB2()) {
            rs = _targetConn.getMetaData().getColumns(null, _params.targetJdbcUsername.toUpperCase(), tableName, null);
        } else if (isTargetSQLServer()) {
            rs = _targetConn.getMetaData().getColumns(null, "dbo", tableName, null);
        } else if (isTargetPostgre()) {
            rs = _targetConn.getMetaData().getColumns(null, _params.getTargetPostgresPrefix(), tableName, null);
        } else {
            rs = _targetConn.getMetaData().getColumns(null, _params.targetJdbcUsername.toUpperCase(), tableName, null);
        }

        boolean bFirst = true;
        boolean bSelFirst = true;
        // Walks the target columns in metadata order; this order fixes the INSERT column order and
        // therefore every parameter index.
        while (rs.next()) {
            // Quoting keeps the exact case reported by metadata, which matters on PostgreSQL,
            // where unquoted names are folded to lower case.
            String colName = "\"" + rs.getString(4) + "\"";

            // The column is left out of the copy lists; when a target has it, the INSERT fills
            // i_partition with the literal 0.
            if (colName.equalsIgnoreCase("\"I_PARTITION\"")) { // a special partition field, dont copy across
                bHasPartition = true;
                continue;
            }

            boolean bSkip = false;
            boolean bSkipSelect = false;

            if ((!isSourceDB2()) && (!isSourceOracle())) {
                thisColName = rs.getString(4).toUpperCase();
            } else {
                thisColName = rs.getString(4).toUpperCase();
            }
            // On DM_AUDITTRAIL_S, R_OBJECT_SEQUENCE is copied only when the source has it. Copying
            // it is what turns on SET IDENTITY_INSERT for SQL Server targets; otherwise the column
            // is left out of both lists.
            if (tableName.equalsIgnoreCase("DM_AUDITTRAIL_S") && colName.equalsIgnoreCase("\"R_OBJECT_SEQUENCE\"")) {
                if (!srcColumns.contains("R_OBJECT_SEQUENCE")) { // we do not need to bring across the r_object_sequence
                    bSkip = true;
                    bHasIdentity = false;
                } else {
                    bHasIdentity = true;
                    srcToTrg.add(thisColName);
                }
            } else if (dmPolicyFix && tableName.equalsIgnoreCase("DM_POLICY_R") && colName.equalsIgnoreCase("\"USER_VALIDATION_SERVICE\"")) {
                bSkip = true;
                lgr.info("ENI Fix: skipping USER_VALIDATION_SERVICE field");
            } else if (!srcColumns.contains(thisColName)) { // this allows tables to differ between src/tgt but not throw an exception
                lgr.info("Column '" + thisColName + "' is not in source, skipping");
                bSkipSelect = true;
                srcToTrg.add("NO_MATCH"); // so that we can maintain an order list of source to target mappings (for value tuple purposes)
            } else {
                srcToTrg.add(thisColName); // so that we can maintain an order list of source to target mappings (for value tuple purposes)
            }
            // bSkip drops the column entirely; bSkipSelect only keeps it out of the SELECT.
            if (!bSkip) {
                if (!bFirst) {
                    insColList.append(",");
                    parList.append(",");
                    dataTypeList.append(",");
                }
                bFirst = false;

                // DATA_TYPE is a java.sql.Types code and decides both the placeholder form and the
                // bind type.
                int dataType = rs.getInt("DATA_TYPE");
                dataTypeList.append(dataType);

                if ((tableName.equalsIgnoreCase("\"DM_AUDITTRAIL_S\"")) && (colName.equalsIgnoreCase("\"ATTRIBUTE_LIST_ASPECT_ID\"")) && (!hasListAspectID)) {
                    // insert a fixed dummy aspect id instead
                    bInsertFixedAspectID = true;
                } else {
                    if (!bSkipSelect) {
                        if (!bSelFirst) {
                            selColList.append(",");
                        }
                        bSelFirst = false;

                        (selColList).append(colName);
                        selFieldCount++;
                    }

                    (insColList).append(colName);
                    insFieldCount++;
                    trgColumns.add(rs.getString(4));
                    // Oracle date-like targets receive the value as text. SUBSTR keeps its first
                    // 19 characters, so a value of the form yyyy-MM-dd HH:mm:ss.fff loses its
                    // fractional part before TO_DATE converts it with the mask shown.
                    if ((isTargetOracle()) && ((dataType == java.sql.Types.TIMESTAMP) || (dataType == java.sql.Types.TIME) || (dataType == java.sql.Types.DATE))) {
                        (parList).append("TO_DATE(SUBSTR(?, 1, 19), 'YYYY.MM.DD HH24:MI:SS')");
                    } else {
                        (parList).append("?");
                    }

                    // Only TIME and TIMESTAMP are flagged here, so DATE columns skip the
                    // placeholder-date, null-date and fractional-second handling in the row loop.
                    if ((dataType == java.sql.Types.TIME) || (dataType == java.sql.Types.TIMESTAMP)) {
                        isDate.add(new Boolean(true));
                    } else {
                        isDate.add(new Boolean(false));
                    }

                    // paramType is read only for PostgreSQL and DB2 targets. DECIMAL and NUMERIC
                    // are grouped with INTEGER and fall back to BigDecimal when their text does
                    // not fit an int.
                    if (dataType == java.sql.Types.INTEGER || dataType == java.sql.Types.DECIMAL || dataType == java.sql.Types.NUMERIC) {
                        paramType.add("int");
                    } else if (dataType == java.sql.Types.FLOAT || dataType == java.sql.Types.DOUBLE) {
                        paramType.add("float");
                    } else if (dataType == java.sql.Types.SMALLINT || dataType == Types.BOOLEAN || dataType == Types.TINYINT) {
                        paramType.add("boolean");
                    } else if ((isTargetPostgre()) && (dataType == Types.BIT)) {
                        paramType.add("booleanps");
                    } else if (dataType == Types.DATE) {
                        paramType.add("date");
                    } else if ((dataType == Types.TIME) || (dataType == Types.TIMESTAMP)) {
                        paramType.add("timestamp");
                    } else {
                        paramType.add("string");
                    }

                }
                bFirst = false;
            }
        }
        rs.close();
        lgr.info("selFieldCount=" + selFieldCount + ", insFieldCount=" + insFieldCount);
        // SHOW_DATA_TYPES dumps the built lists so that column order and bind types can be checked
        // against each other.
        if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_DATA_TYPES"))) {
            lgr.info("selColList=" + selColList);
            lgr.info("parList=" + parList);
            lgr.info("insColList=" + insColList);
            lgr.info("trgColumns="+trgColumns);
            lgr.info("paramType="+paramType);
            lgr.info("Data Type List=" + dataTypeList);
        }
        // Built for every target but executed only when bHasIdentity is set and the target is SQL
        // Server.
        String setOn = "SET IDENTITY_INSERT " + _targetPrefix + tableName + " ON";
        String setOff = "SET IDENTITY_INSERT " + _targetPrefix + tableName + " OFF";
        String countQry;
        String select;
        // PostgreSQL sources get a lower-cased table name and lower-cased quoted columns, matching
        // its lower-case folding. SQL Server lower-cases only the columns. Other sources
        // upper-case the quoted list, so "Name" becomes "NAME".
        if (isSourcePostgre()) {
            countQry = "SELECT COUNT(*) AS the_count FROM " + _sourcePrefix + sourceTableName.toLowerCase() + " " + whereClause;
            select = "SELECT " + selColList.toString().toLowerCase() + " FROM " + _sourcePrefix + sourceTableName.toLowerCase() + " " + whereClause;
        } else {
            if (isSourceSQLServer()) {
                countQry = "SELECT COUNT(*) AS the_count FROM " + _sourcePrefix + sourceTableName + " " + whereClause;
                select = "SELECT " + selColList.toString().toLowerCase() + " FROM " + _sourcePrefix + sourceTableName + " " + whereClause;
            } else {
                countQry = "SELECT COUNT(*) AS the_count FROM " + _sourcePrefix + sourceTableName + " " + whereClause;
                select = "SELECT " + selColList.toString().toUpperCase() + " FROM " + _sourcePrefix + sourceTableName + " " + whereClause;
            }
        }
        String trunc = "TRUNCATE TABLE " + _targetPrefix + tableName;
        String dupl = null;
        String appendHint;
        // The hint is text placed between INSERT and INTO; an empty string leaves an extra space,
        // which SQL ignores.
        if (bAppendHint) {
            appendHint="/*+ append */";
        } else {
            appendHint="";
        }
        String insert;
        // There are four INSERT shapes. The partition column gets the literal 0 and a missing
        // aspect ID gets a fixed string; both are appended after the collected columns, so
        // parameter positions do not change.
        if (bHasPartition) {
            if (!bInsertFixedAspectID) {
                insert = "INSERT "+appendHint+" INTO " + _targetPrefix + tableName + " (" + insColList.toString() + ",i_partition) VALUES (" + parList.toString() + ",0)";
            } else {
                insert = "INSERT "+appendHint+" INTO " + _targetPrefix + tableName + " (" + insColList.toString() + ",i_partition,attribute_list_aspect_id) VALUES (" + parList.toString() + ",0,'0000000000000000')";

            }
        } else {
            if (!bInsertFixedAspectID) {
                insert = "INSERT "+appendHint+" INTO " + _targetPrefix + tableName + " (" + insColList.toString() + ") VALUES (" + parList.toString() + ")";
            } else {
                insert = "INSERT "+appendHint+" INTO " + _targetPrefix + tableName + " (" + insColList.toString() + ",attribute_list_aspect_id) VALUES (" + parList.toString() + ",'0000000000000000')";
            }
        }
        lgr.info("SOURCE SELECT: " + select);
        lgr.info("TARGET INSERT: " + insert);

        boolean bSetIdentityInsert = false;
        Statement setOnStmt;
        if (bHasIdentity) {
            if (isTargetSQLServer()) {
                try {
                    setOnStmt = _targetConn.createStatement();
                    setOnStmt.execute(setOn);
                    setOnStmt.close();
                    bSetIdentityInsert = true;
                } catch (Exception e12) {
                    // A message saying the column lacks the identity property is logged as
                    // information. Any other failure is logged as an error, but the copy still
                    // proceeds without IDENTITY_INSERT, and bSetIdentityInsert stays false, so OFF
                    // is never sent.
                    if (e12.getMessage().indexOf("does not have the identity property") == -1) {
                        lgr.error("Exception changing IDENTITY_INSERT to ON: " + e12.getMessage(), e12);
                    } else {
                        lgr.info("IDENTITY_INSERT not required for this version");
                    }
                }
            } else {
                lgr.info("IDENTITY_INSERT only needed for SQL Server target");
            }
        }

        Statement selStmt;
        ResultSet rows;
        try {
            // The count sets the status maximum and decides whether to exit early. The column is
            // read as THE_COUNT even though the alias is lower case, because JDBC matches column
            // labels case-insensitively.
            Statement countStmt = _sourceConn.createStatement();
            lgr.info("Counting rows for task: " + countQry);
            ResultSet count = countStmt.executeQuery(countQry);
            if (count.next()) {
                total = count.getLong("THE_COUNT");
                myStatus.setMaxRow(total);
            }
            count.close();
            countStmt.close();

            lgr.info("Count complete, total: " + total);
            Statement truncStmt = _targetConn.createStatement();
            try {


                // Truncation is skipped whenever a duplicate check is requested, so the existing
                // target rows remain for that check to find.
                if (bTruncate && duplCheckField == null) {
                    truncStmt.execute(trunc);
                    lgr.warn("Truncating data of table: " + tableName);
                } else if (bSegment) {
                    // INIT_PAUSE is read on every segmented call; when it is absent, no pause
                    // happens.
                    String ipt = System.getProperty(INIT_PAUSE);
                    if (ipt != null) {
                        long ipmsec = Long.parseLong(ipt);
                        lgr.info("Pausing segment thread for: " + ipmsec + "ms");
                        Thread.sleep(ipmsec);
                    }
                }
            } catch (Exception exe) {
                // When TRUNCATE fails, a plain DELETE of all rows is tried instead. A failing
                // DELETE escapes to the outer catch, which logs it and ends the call without
                // rethrowing.
                if (bTruncate && duplCheckField == null) {
                    lgr.warn("Can not truncate the table, so deleting rows one by one " + tableName + ": " + exe.getMessage());
                    String del = "DELETE from " + _targetPrefix + tableName;
                    truncStmt.execute(del);
                } else {
                    lgr.warn("Segment pause skipped for " + tableName + ": " + exe.getMessage());
                }
            } finally {
                // Commits the truncate or delete, except in a dry run, even when the pause path
                // failed.
                if (!_params.isDryRun()) {
                    _targetConn.commit();
                }
                truncStmt.close();
            }

            // An empty source ends the call here after closing connections, before any insert
            // statement is prepared.
            if (total == 0) {
                lgr.info("Table " + tableName + " has no rows");
                dropConnections();
                return;
            }

            selStmt = _sourceConn.createStatement();
            // The fetch size controls how many rows the driver fetches per round trip while the
            // select streams.
            selStmt.setFetchSize(_params.getFetchSize());
            lgr.info("SQL Select Statement: " + select);
            rows = selStmt.executeQuery(select);
        } catch (Exception e3) {
            // ORA-00942 is Oracle's error for a missing table or view, and it is logged briefly;
            // any other error is logged with its stack trace. Both cases return without
            // rethrowing.
            if (e3.getMessage().indexOf("ORA-00942") >= 0) {
                lgr.error("Table " + tableName + " does not exist in the source DB");
            } else {
                lgr.error("Error executing select for " + tableName + ": " + e3.getMessage(), e3);
            }
            dropConnections();
            return;
        }


        PreparedStatement insStmt = _targetConn.prepareStatement(insert);
        PreparedStatement duplStmt = null;
        String[] duplFieldList = null;

        // For duplCheckField 'a,b' the query is SELECT a,b FROM prefix+table WHERE a = ? AND b =
        // ?. Each parameter is later bound as a string from the source column of the same name, so
        // every listed field must exist in the source result set.
        if (duplCheckField != null) {
            duplFieldList = duplCheckField.split(",");
            StringBuffer duplSB = new StringBuffer(
                    "SELECT " + duplCheckField + " FROM " +
                            _targetPrefix + tableName + " WHERE ");
            boolean bFirstField = true;
            for (String duplField1 : duplFieldList) {
                if (!bFirstField) {
                    duplSB.append(" AND ");
                }
                bFirstField = false;
                duplSB.append(duplField1).append(" = ?");
            }
            dupl = duplSB.toString();

            lgr.info("DUPLICATE SELECT: " + dupl);
            duplStmt = _targetConn.prepareStatement(dupl);
        }

        // rowCount counts every fetched row. batchCount counts rows that pass the i_type filter,
        // duplicates included, so a batch that reaches the limit can hold fewer queued inserts
        // than the limit.
        int rowCount = 0,
                batchCount = 0,
                skipCount = 0,
                insertCount = 0,
                duplicate = 0,
                truncated = 0;
        int batches = 0;
        long start = System.currentTimeMillis();
        long commit;
        // In no-batch mode each row is executed at once and a failure aborts the table; batch mode
        // logs a failed batch and carries on.
        boolean bNoBatch = _params.isNoBatch();

        myStatus.setCurrentRow(0);

        while (rows.next()) {
            rowCount++;

            String rowValue;
            String colName;

            // Ignored rows are counted as skipped and do not advance batchCount.
            if (bIsObjectTypeTable) {
                if (_params.ignoreITypeListContains(rows.getString("i_type"))) {
                    skipCount++;
                    continue;
                }
            }

            batchCount++;

            boolean bDupl = false;
            // Any row returned by the existence query marks the source row as a duplicate, and it
            // is not inserted.
            if (duplCheckField != null) {
                int ix = 1;
                for (String thisDuplField : duplFieldList) {
                    duplStmt.setString(ix, rows.getString(thisDuplField));
                    ix++;
                }
                ResultSet rsDupl = duplStmt.executeQuery();
                if (rsDupl.next()) {
                    bDupl = true;
                }
                rsDupl.close();
            }

            if (!bDupl) {
                insStmt.clearParameters();

                // Constant columns such as i_partition are literals in the statement, so exactly
                // insFieldCount parameters are bound.
                for (int ix = 1; ix <= insFieldCount; ix++) {
                    rowValue = null;
                    String srcColName = srcToTrg.get(ix - 1) ;
                    colName = trgColumns.get(ix - 1);
                    // NO_MATCH columns keep null here and rely on the later defaulting rules.
                    if (!srcColName.equals("NO_MATCH")) {
                        rowValue = rows.getString(srcColName);
                    }

                    // Both SHOW_VALUES and debug logging must be on; the property is re-read for
                    // every value.
                    if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_VALUES")) && lgr.isDebugEnabled()) {
                        lgr.debug("READ: " + colName + "=" + rowValue);
                    }

                    // Overrides are looked up by lower-cased target column name and run before any
                    // date or null handling.
                    if (bHasOverrides) {
                        rowValue = overrides.apply(colName.toLowerCase(), rowValue);
                    }
                    if (isDate.get(ix - 1).booleanValue()) { // then if its a date field
                        // Placeholder-date matching runs after overrides, so an override can
                        // produce or avoid a placeholder date.
                        if (isDefaultDate(rowValue)) { // we need to translate default date values correctly
                            rowValue = targetDefaultDate;
                        }
                        else {
                            // Null dates become the target default, except on tables whose names
                            // end in _r, which keep null.
                            if (rowValue == null) {
                                if (tableName.toLowerCase().endsWith("_r") == false) {
                                    rowValue = targetDefaultDate;
                                }
                            } else {
                                // Keeps 21 characters: 19 for yyyy-MM-dd HH:mm:ss, the dot and one
                                // fractional digit. A value with six fractional digits, 26
                                // characters, therefore loses five.
                                if (rowValue.length() > 21) {
                                    // cut off excess fractional seconds
                                    rowValue=rowValue.substring(0,21);
                                }
                            }
                        }
                    }

                    // Applies only when nulls are not allowed and the table name does not end in
                    // _r; _r tables always keep nulls.
                    if ((bAllowNULL == false) && ((rowValue == null) && (tableName.toLowerCase().endsWith("_r") == false))) {
                        // Null _id columns get a fixed placeholder ID unless they are listed in
                        // EXEMPT_ID_FROM_DEFAULT, and i_property_bag stays null. Every other null
                        // becomes a single space whatever its type, so on a PostgreSQL or DB2
                        // target an int-typed column defaulted this way is bound as 0.
                        if (colName.toLowerCase().endsWith("_id")) {
                            if (ignoreIdColumn(colName)) {
                                lgr.debug("Skip default value for column: " + colName);
                            } else {
                                rowValue = "0000000000000000";
                            }
                        } else if (!colName.equalsIgnoreCase("i_property_bag")) {
                            rowValue = " ";
                        }
                    }

                    // if rowValue length is longer than 255 and the colName is i_contents then truncate it
                    if (rowValue != null) {
                        // Length limits: i_contents on dmr_content_s and dmi_subcontent_r keeps
                        // 255 characters, r_folder_path on dm_folder_r keeps 450, and, with
                        // TASK_NAME_FIX, task_name on dmi_queue_item_s keeps 32. Each cut logs the
                        // full value first and is counted in truncated.
                        if ((tableName.equalsIgnoreCase("dmr_content_s") || tableName.equalsIgnoreCase("dmi_subcontent_r"))
                                && colName.equalsIgnoreCase("i_contents") && rowValue.length() > 255) {
                            lgr.info("Truncating value: " + rowValue + " (" + tableName.toLowerCase() + ")");
                            rowValue = rowValue.substring(0, 255);
                            truncated++;
                        }
                        // truncate R_FOLDER_PATH for dm_folder_r
                        else if (tableName.equalsIgnoreCase("dm_folder_r")
                                && colName.equalsIgnoreCase("r_folder_path")
                                && (rowValue.length() > 450)) {
                            lgr.info("Truncating value: " + rowValue + " (" + tableName.toLowerCase() + ")");
                            rowValue = rowValue.substring(0, 450);
                            truncated++;
                        }
                        // TASK_NAME longer than 32 chars
                        else if (taskNameFix && tableName.equalsIgnoreCase("dmi_queue_item_s")
                                && colName.equalsIgnoreCase("task_name")
                                && (rowValue.length() > 32)) {
                            lgr.info("Truncating value: "+rowValue+" ("+tableName.toLowerCase()+")");
                            rowValue = rowValue.substring(0,32);
                            truncated++;
                        }
                    }



                    if ("TRUE".equalsIgnoreCase(System.getProperty("SHOW_VALUES")) && lgr.isDebugEnabled()) {
                        lgr.debug(" WRITE: " + rowValue);
                    }
                    // Only PostgreSQL and DB2 targets bind by type; a value that cannot be
                    // converted is either replaced with zero or makes the whole table fail, as
                    // each branch shows.
                    if (isTargetPostgre() || isTargetDB2()) {
                        if ((paramType.get(ix - 1).equalsIgnoreCase("int")) || (paramType.get(ix - 1).equalsIgnoreCase("boolean"))) {
                            if (rowValue != null) {
                                // For example, '42' binds as int 42. '12.5' and '3000000000' pass
                                // isNumber but fail parseInt, so they bind as BigDecimal.
                                // Non-numeric text such as ' ' binds as 0.
                                if (NumberUtils.isNumber(rowValue)) {
                                    try {
                                        insStmt.setInt(ix, Integer.parseInt(rowValue));
                                    } catch (NumberFormatException nfe) {
                                        insStmt.setBigDecimal(ix, new BigDecimal(rowValue));
                                    }
                                } else {
                                    insStmt.setInt(ix, 0);
                                }
                            } else {
                                insStmt.setNull(ix, java.sql.Types.INTEGER);
                            }
                        } else if (paramType.get(ix - 1).equalsIgnoreCase("float")) {
                            if (rowValue != null) {
                                if (NumberUtils.isNumber(rowValue)) {
                                    // Numeric text binds as a double; any other non-null text
                                    // binds as 0.0.
                                    insStmt.setDouble(ix, Double.parseDouble(rowValue));
                                } else {
                                    insStmt.setDouble(ix, 0d);
                                }
                            } else {
                                insStmt.setNull(ix, java.sql.Types.FLOAT);
                            }
                        } else if (paramType.get(ix - 1).equalsIgnoreCase("timestamp")) {
                            // DateFormat.parse(String) reads only the leading yyyy-MM-dd HH:mm:ss
                            // part, so fractional seconds are dropped. Blank values bind as NULL,
                            // and unparseable text throws a ParseException that ends the table
                            // through the outer catch.
                            if ((rowValue != null) && (rowValue.trim().length() > 0)) {
                                SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                insStmt.setTimestamp(ix, new Timestamp(DATEFORMAT.parse(rowValue).getTime()));
                            } else {
                                insStmt.setNull(ix, java.sql.Types.TIMESTAMP);
                            }
                        } else if (paramType.get(ix - 1).equalsIgnoreCase("date")) {
                            // Same as the timestamp case with a date-only pattern; any time part
                            // after the date is ignored by the parse.
                            if ((rowValue != null) && (rowValue.trim().length() > 0)) {
                                SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
                                insStmt.setDate(ix, new Date(DATEFORMAT.parse(rowValue).getTime()));
                            } else {
                                insStmt.setNull(ix, java.sql.Types.DATE);
                            }
                        } else if (paramType.get(ix - 1).equalsIgnoreCase("booleanps")) {
                            if (rowValue != null) {
                                // "1" and PostgreSQL's "t" map to true; any other text is bound
                                // as false, and null stays SQL NULL.
                                boolean bValue = rowValue.equals("1") || rowValue.equalsIgnoreCase("t") || rowValue.equalsIgnoreCase("true");
                                insStmt.setBoolean(ix, bValue);
                            } else {
                                insStmt.setNull(ix, Types.BOOLEAN);
                            }
                        } else {
                            insStmt.setString(ix, rowValue);
                        }
                    } else {
                        // Oracle, SQL Server and unknown targets receive every value as a string
                        // and leave conversion to the database, or to TO_DATE for Oracle dates.
                        insStmt.setString(ix, rowValue);
                    }
                }

                // Any update count other than 1 is logged and counted as an error but still added
                // to insertCount.
                if (bNoBatch) {
                    try {
                        int r = insStmt.executeUpdate();
                        if (r != 1) {
                            lgr.error("INSERT count incorrect: " + r);
                            myStatus.incrementErrorCount();
                        }
                        insertCount += r;
                        myStatus.setCurrentRow(insertCount);
                        isDirty = true;
                    } catch (Exception e) {
                        lgr.error("Error executing INSERT for table " + tableName + ": " + e.getMessage(), e);

                        // Logs the source row by select position, so only selected columns appear.
                        // The exception is then rethrown, ending the whole table after the outer
                        // catch closes the connections.
                        for (int ixx = 1; ixx <= selFieldCount; ixx++) {
                            rowValue = rows.getString(ixx);
                            colName = rows.getMetaData().getColumnName(ixx);
                            lgr.error(colName + "=" + rowValue);
                        }

                        throw e;
                    }
                } else {
                    insStmt.addBatch();
                }

                // Example: with a limit of 1000 and batchesToCommit of 5, a commit follows every
                // 5000 counted rows. In no-batch mode the same counter still paces commits and
                // stop-file checks.
                if (batchCount == _params.getBatchLimit()) {
                    batchCount = 0;
                    batches++;

                    try {
                        if (!bNoBatch) {
                            lgr.info("Inserting batch of size : " + _params.getBatchLimit() + " into Table: " + tableName);
                            // The inserted count is summed from the per-statement counts the
                            // driver returns.
                            int[] r = insStmt.executeBatch();
                            lgr.info("--------Inserted " + _params.getBatchLimit() + " records into : " + tableName + "---------");
                            for (int ix = 0; ix < r.length; ix++) {
                                insertCount += r[ix];
                            }
                            myStatus.setCurrentRow(insertCount);
                            isDirty = true;
                        }
                    } catch (Exception e) {
                        lgr.error("Exception executing a batch for table " + tableName + " Message: " + e.getMessage(), e);
                        myStatus.incrementErrorCount();
                        if (e instanceof SQLException) {
                            Exception current = ((SQLException) e).getNextException();
                            while (current != null) {
                                lgr.error(current.getMessage());
                                current = ((SQLException) current).getNextException();
                            }
                        }
                    }

                    // isDirty is cleared after a commit so that the final commit runs only if
                    // inserts happened since.
                    if ((batches % _params.getBatchesToCommit()) == 0) /* commit after every getBatchesToCommit() batches */ {
                        lgr.info("C[" + tableName + "], batches=" + batches);
                        try {
                            if (!_params.isDryRun()) {
                                _targetConn.commit();
                            }
                            isDirty = false;
                        } catch (Exception e2) {
                            lgr.error("Exception commiting data to table " + tableName + ": " + e2.getMessage(), e2);
                        }
                    }

                    // The stop file is checked only at batch boundaries, after any commit due
                    // there.
                    waitIfStopFileExists();

                }
            } else {
                // Duplicate values are logged only when debug is enabled, though the lines use
                // info level.
                if (lgr.isDebugEnabled()) {
                    for (String thisDuplField : duplFieldList) {
                        lgr.info("duplicate ignored: " + thisDuplField + "=" + rows.getString(thisDuplField));
                    }
                }

                myStatus.incrementDuplicateCount();
                duplicate++;
            }

        }
        rows.close();

        // Flushes rows queued since the last boundary. batchCount can be nonzero with nothing
        // queued when all the remaining rows were duplicates.
        if (!bNoBatch) {
            if (batchCount != 0) {
                lgr.info("C[" + tableName + "], batches=" + batches + "-last");

                try {
                    int[] r = insStmt.executeBatch();
                    isDirty = true;
                    for (int ix = 0; ix < r.length; ix++) {
                        insertCount += r[ix];
                    }
                    myStatus.setCurrentRow(insertCount);
                } catch (Exception e) {
                    lgr.error("Exception executing batch for " + tableName + ": " + e.getMessage(), e);
                    myStatus.incrementErrorCount();
                    if (e instanceof SQLException) {
                        SQLException current = ((SQLException) e).getNextException();
                        while (current != null) {
                            lgr.error(current.getMessage());
                            current = current.getNextException();
                        }
                    }
                }
            }
        }

        // Skipped when the last boundary already committed and nothing was inserted since.
        if (isDirty == true) {
            try {
                if (!_params.isDryRun()) {
                    _targetConn.commit();
                }
                isDirty = false;
            } catch (Exception e) {
                lgr.error("Exception commiting data to table " + tableName + ": " + e.getMessage(), e);
            }
        }

        insStmt.close();
        selStmt.close();

        Statement setOffStmt;
        // Runs only if ON succeeded earlier; a failure here is logged and the table still counts
        // as done.
        if (bSetIdentityInsert) {
            try {
                setOffStmt = _targetConn.createStatement();
                setOffStmt.execute(setOff);
                setOffStmt.close();
            } catch (Exception e13) {
                lgr.error("Exception changing IDENTITY_INSERT to OFF: " + e13.getMessage(), e13);
            }
        }

        // rowCount includes skipped and duplicate rows, so it can exceed inserts even when every
        // insert succeeded.
        commit = System.currentTimeMillis();
        lgr.info("Total Time for table " + tableName + " =" + (commit - start) + "ms, inserts = " + insertCount + " rows = " + rowCount + " source rows = " + total
                + (truncated == 0 ? "" : " truncated = " + truncated)
                + (skipCount == 0 ? "" : " skipped = " + skipCount)
                + (duplicate == 0 ? "" : " duplicates = " + duplicate));
        // Writes one CSV line per table to the STATS logger: elapsed ms, table, inserts, rows
        // read, truncated, skipped, duplicates.
        Logger.getLogger("STATS").info("" + (commit - start) + "," + tableName + "," + insertCount + "," + rowCount + "," + truncated + "," + skipCount + "," + duplicate);

        // The status is set back to idle only on this normal completion path.
        dropConnections();
        myStatus.setStatusIdle();
        } catch (Exception e) {
            dropConnections();
            throw e;
        }
    }

    /**
     * Blocks while the stop file exists, rechecking every 60 seconds with the status flagged as
     * paused; returns at once when no stop file name is configured.
     */
    private void waitIfStopFileExists() throws InterruptedException {
        String fn = _params.getStopFileName();
        if (fn != null) {
            File f = new File(_params.getStopFileName());
            boolean bWasPaused = false;
            while (f.exists()) {
                bWasPaused = true;
                myStatus.setPaused(true);
                lgr.info("[CloneEngine-" + (getEngineID()) + "] Pausing as stop file exists, will recheck in 60 seconds...");
                Thread.sleep(60000);
            }
            if (bWasPaused) {
                lgr.info("[CloneEngine-" + (getEngineID()) + "] Stop file removed, resuming processing");
                myStatus.setPaused(false);
            }
        }
    }

    /**
     * Matches the value by exact string equality against the source placeholders; null never
     * matches, because equals(null) is false.
     */
    private boolean isDefaultDate(String rowValue) {
        for (int x = 0; x < sourceDefaultDates.length; x++) {
            if (sourceDefaultDates[x].equals(rowValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, 'db1.dbo.' becomes 'db1' and 'schema.' becomes 'schema'. The .dbo. check comes
     * first, so that form loses all five characters rather than only the final dot.
     */
    private String cleanPrefix(String targetPrefix) {
        // strips a trailing ".dbo." or "." from the prefix
        if (targetPrefix.endsWith(".dbo.")) {
            return targetPrefix.substring(0, targetPrefix.length() - 5);
        }

        if (targetPrefix.endsWith(".")) {
            return targetPrefix.substring(0, targetPrefix.length() - 1);
        }
        return targetPrefix;
    }


    /**
     * Compares the column name case-insensitively with each entry of the EXEMPT_ID_FROM_DEFAULT
     * list; entries are not trimmed, so a space after a comma stops that name from matching.
     */
    public boolean ignoreIdColumn(String item) {
        if (exemptedIdList != null) {
            for (String thisItem : exemptedIdList) {
                if (thisItem.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live status object itself, so callers see progress as migrateTable updates it.
     */
    public CloneThreadStatus getStatus() {
        return myStatus;
    }

    /**
     * Database kind comes from the lower-cased JDBC URL prefix, so 'JDBC:SQLSERVER:' also matches;
     * a URL that matches no prefix leaves every check false and falls to the else branches.
     */
    public boolean isSourceSQLServer() {
        return _params.sourceJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
    }

    public boolean isSourceOracle() {
        return _params.sourceJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
    }

    public boolean isTargetSQLServer() {
        return _params.targetJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
    }

    public boolean isTargetOracle() {
        return _params.targetJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
    }

    // Postgres support
    public boolean isTargetPostgre() {
        return (_params.targetJdbcConnection.toLowerCase().startsWith("jdbc:postgresql"));
    }

    public boolean isSourcePostgre() {
        return (_params.sourceJdbcConnection.toLowerCase().startsWith("jdbc:postgresql"));
    }

    // DB2 source/target support
    public boolean isSourceDB2() {
        return (_params.sourceJdbcConnection.toLowerCase().startsWith("jdbc:db2"));
    }
    public boolean isTargetDB2() {
        return (_params.targetJdbcConnection.toLowerCase().startsWith("jdbc:db2"));
    }
}
