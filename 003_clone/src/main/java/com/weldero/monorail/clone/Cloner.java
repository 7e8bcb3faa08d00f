/*
 * Copies a repository's tables from a source JDBC database to a target one, then fixes type,
 * aspect and bookkeeping rows so the target matches its own type IDs. Options come from the
 * command line or a Properties object. run() validates them, connects, builds or reads the aspect
 * table map, fills the i_type map while checking types, and lists the tables. Each table becomes
 * one or sixteen CloneExecutor tasks on a fixed thread pool that shares one CloneEnginePool and
 * gets this object as its IMapAccess. Post processing then reconnects, patches the target and
 * writes a row-count report; since connect() turns auto-commit off, target writes wait for
 * explicit commits, which dry run skips.
 */
package com.weldero.monorail.clone;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.clone.db.CloneEngine;
import com.weldero.monorail.clone.db.CloneEngineParameters;
import com.weldero.monorail.clone.db.CloneEnginePool;
import com.weldero.monorail.clone.db.CloneExecutor;
import com.weldero.monorail.clone.utils.IMapAccess;
import com.weldero.monorail.clone.utils.ITypeMap;
import com.weldero.monorail.clone.utils.TableMap;
import com.weldero.monorail.clone.utils.TableMapEntry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Cloner implements IMapAccess {
    Connection _src; // "from" database connection
    Connection _trg; // "to" datbase connection

    DatabaseMetaData _dmd;    // "from" database metadata

    String _prefix;
    /**
     * run() copies these prefixes into SQL through getSourceTableName and getTargetTableName, so
     * every table name is the prefix plus the name. For a PostgreSQL source, run() rewrites the
     * source prefix in place as a quoted schema followed by a dot, so abc becomes "abc". and
     * getSourcePrefix returns the rewritten form from then on.
     */
    String _targetPrefix;
    String _sourcePrefix;

    /**
     * Source connection settings. The password setter stores the result of decryptPassword instead
     * of the raw argument, so this field, the engine parameters and toString all see the decrypted
     * value.
     */
    String _sourceJdbcDriver;
    String _sourceJdbcConnection;
    String _sourceJdbcUsername;
    String _sourceJdbcPassword;

    String _targetJdbcDriver;
    String _targetJdbcConnection;
    String _targetJdbcUsername;
    String _targetJdbcPassword;

    String _targetTablePrefix;
    /**
     * _tableMapFileName is where createAspectTableMap writes a newly built map. It is used only
     * when _readTableMapFileName is null, and validate() insists that at least one of the two is
     * set.
     */
    String _tableMapFileName;
    String _readTableMapFileName;
    /**
     * Handed to every task through getEngineParameters; this class never reads the file itself.
     */
    String _stopFileName;

    /**
     * Schema names used for metadata lookups (getTables, getColumns) on a PostgreSQL database; the
     * source one is also used when the source is DB2. Both are passed to the engines as their
     * PostgreSQL prefixes.
     */
    String _sourcePostgresSchema;
    String _targetPostGresSchema;


    /**
     * Rows per batch and batches per commit, copied into CloneEngineParameters by
     * getEngineParameters. With the defaults that is 10000 rows per batch and 100 batches per
     * commit.
     */
    int _batchLimit = 10000;
    int _batchesToCommit = 100;

    /**
     * Pairs source aspect tables with target aspect tables, keyed by aspect name.
     * createAspectTableMap builds or reads it, and audit-only runs set it to an empty map.
     * Table-name mapping, validation and post processing use it here, and executors reach it
     * through getTableMap.
     */
    TableMap _tableMap;
    /**
     * customTypesExist fills this map with one entry per source type found in the target: names,
     * i_type values and r_object_ids on both sides. Executors read it through getITypeMap.
     */
    ITypeMap _itypeMap = new ITypeMap();

    boolean _bCreateVStamp = false;   // create the vstamp entry to handle SLQ server
    boolean _bInvalidateViews = false; // set all views invalid
    boolean _bRenameDarObjects = false; // change the names of dmc_dar objects
    boolean _bTestOnly = false;        // only test connection, only creates tablemap and do not run the clone
    boolean _bForceClone = false;      // continue clone even if any custom type is missing from target
    boolean _bTruncateDmiObject = false; // truncate the dmi_object table
    boolean _bExcludeAudit = false;      // exclude the dm_audittrail% tables from the cloning process
    boolean _bTruncateAudit = false;     // truncate the dm_audittrail and ACL/group tables.  Only valid if _bExcludeAudit == true
    boolean _bAuditOnly = false;
    boolean _bIndexOnly = false;
    boolean _bNoBatch = false;
    boolean _bSkipIndexes = false;
    boolean _bResetCryptoKey = false;

    /**
     * The audit filter passed to audit tasks. setAuditWhereClause normalises any value it receives
     * into a full WHERE clause. run() checks for null or empty before appending a segment
     * condition to it.
     */
    String _auditWhereClause = "";

    /**
     * basicValidation starts true, so performValidation runs unless -ibv, or the property
     * ignore-basic-validation=true, turns it off. _isPostProcessing makes run() skip copying and
     * only post process. _skipPostProcessing drops the post-processing step after a copy.
     */
    private boolean dryRun = false;
    private boolean basicValidation = true;
    private boolean _isPostProcessing = false;
    private boolean _skipPostProcessing = false;

    /**
     * Size of the fixed thread pool in run(). Tasks beyond this number wait in the pool queue.
     */
    int _threadCount = 10;
    int _fetchSize = 1000; // fetch size used for the source queries

    /**
     * Set by recreateObjectTypeEntries to the number of rows it inserted minus the number it
     * deleted. The report expects target minus source for dmi_object_type to equal this value, and
     * it stays 0 when that step does not run.
     */
    long _objectTypeDiff;

    /**
     * A null list means the feature is off. Ignore-list entries may contain * and then match by
     * prefix. A copy list, once set, replaces the metadata table scan. The segment list starts
     * empty and names the tables that are split into sixteen tasks.
     */
    String[] ignoreList = null;
    String[] ignoreITypeList = null;
    String[] copyList;
    String[] segmentList = new String[0];

    /**
     * Per-column override values loaded from the -de file and passed unchanged to the engines.
     */
    Properties defaultValues = new Properties();

    public static final String _version = "16.4.6";

    String reportFilename = null;

    public static final String DM_POLICY_FIX_FLAG = "DM_POLICY_FIX";
    public static final String TASK_NAME_FIX_FLAG = "TASK_NAME_FIX";

    /**
     * A system property that names a properties file. parseParameters(String[]) applies that file
     * before reading the command line.
     */
    public static final String DEFAULT_OPTIONS = "options.default";
    /**
     * toString prints passwords only when this system property equals TRUE, in any case.
     */
    private static final String SHOW_PASSWORD = "show.password";

    Logger lgr = Logger.getLogger(getClass());


    /**
     * Leaves every option at its field default. A caller must set options through the setters
     * before run(), because validate() rejects null connection settings.
     */
    public Cloner() {

    }

    /**
     * Parses immediately. A bad or incomplete option prints the usage and exits the process inside
     * this constructor, before run() can be called.
     */
    public Cloner(String[] args) {
        parseParameters(args);
    }

    /**
     * Applies the properties through parseParameters(Properties), which never exits. Missing
     * settings are caught later by validate().
     */
    public Cloner(Properties props) {
        parseParameters(props);
    }

    /**
     * run() catches Exception itself, so this handler sees little. Option errors and failed basic
     * validation call System.exit(1) before control gets back here.
     */
    public static void main(String[] args) {
        Cloner mig = new Cloner(args);
        try {
            mig.run();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Defaults from the file named by the options.default system property are applied first, so
     * any option on the command line overrides them. Every option that takes a value reads the
     * next argument. A missing value, a non-numeric number or an unknown option prints the usage
     * and ends the process with status 1.
     */
    public void parseParameters(String[] args) {
        // load default options from a properties file if one is given
        String propsFile = System.getProperty(DEFAULT_OPTIONS);
        // The file is applied first, so later command-line options win. That call sets all ten
        // connection and prefix fields, using null for any key the file lacks, so those options
        // must be on the command line or in the file.
        if (propsFile != null) {
            Properties defaults = PropertyUtility.readFromFile(propsFile);
            parseParameters(defaults);
        }

        try {
            // Options that take a value advance ix inside their branch. If the value is missing,
            // args[ix] throws ArrayIndexOutOfBoundsException, which the catch below turns into
            // usage plus exit 1. Example: args {"-sd"} makes ix 1, args[1] throws, and the process
            // ends.
            for (int ix = 0; ix < args.length; ix++) {
                if (args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
                    ix++;
                    setSourceJdbcDriver(args[ix]);
                } else if (args[ix].equals("-sc") || args[ix].equals("--source-connection")) {
                    ix++;
                    setSourceJdbcConnection(args[ix]);
                } else if (args[ix].equals("-su") || args[ix].equals("--source-user")) {
                    ix++;
                    setSourceJdbcUsername(args[ix]);
                } else if (args[ix].equals("-sp") || args[ix].equals("--source-password")) {
                    ix++;
                    setSourceJdbcPassword(args[ix]);
                } else if (args[ix].equals("-td") || args[ix].equals("--target-driver")) {
                    ix++;
                    setTargetJdbcDriver(args[ix]);
                } else if (args[ix].equals("-tc") || args[ix].equals("--target-connection")) {
                    ix++;
                    setTargetJdbcConnection(args[ix]);
                } else if (args[ix].equals("-tu") || args[ix].equals("--target-user")) {
                    ix++;
                    setTargetJdbcUsername(args[ix]);
                } else if (args[ix].equals("-tp") || args[ix].equals("--target-password")) {
                    ix++;
                    setTargetJdbcPassword(args[ix]);
                } else if (args[ix].equals("-ttp") || args[ix].equals("--target-table-prefix")) {
                    ix++;
                    setTargetPrefix(args[ix]);
                } else if (args[ix].equals("-stp") || args[ix].equals("--source-table-prefix")) {
                    ix++;
                    setSourcePrefix(args[ix]);
                } else if (args[ix].equals("-cv") || args[ix].equals("--create-vstamp")) {
                    setCreateVStamp(true);
                } else if (args[ix].equals("-iv") || args[ix].equals("--invalidate-views")) {
                    setInvalidateViews(true);
                } else if (args[ix].equals("-rdo") || args[ix].equals("--rename-dar-objects")) {
                    setRenameDarObjects(true);
                } else if (args[ix].equals("-xa") || args[ix].equals("--exclude-audit")) {
                    setExcludeAudit(true);
                } else if (args[ix].equals("-ao") || args[ix].equals("--audit-only")) {
                    setAuditOnly(true);
                } else if (args[ix].equals("-ta") || args[ix].equals("--truncate-audit")) {
                    setTruncateAudit(true);
                } else if (args[ix].equals("-aw") || args[ix].equals("--audit-where-clause")) {
                    ix++;
                    setAuditWhereClause(args[ix]);
                } else if (args[ix].equals("-fc") || args[ix].equals("--force-clone")) {
                    setForceClone(true);
                } else if (args[ix].equals("-to") || args[ix].equals("--test-only")) {
                    setTestOnly(true);
                } else if (args[ix].equals("-tdo") || args[ix].equals("--truncate-dmi-object")) {
                    setTruncateDmiObject(true);
                } else if (args[ix].equals("-io") || args[ix].equals("--index-only")) {
                    setIndexOnly(true);
                } else if (args[ix].equals("-nb") || args[ix].equals("--no-batch")) {
                    setNoBatch(true);
                } else if (args[ix].equals("-si") || args[ix].equals("--skip-indexes")) {
                    setSkipIndexes(true);
                } else if (args[ix].equals("-tm") || args[ix].equals("--table-map")) {
                    ix++;
                    setTableMapFileName(args[ix]);
                } else if (args[ix].equals("-rtm") || args[ix].equals("--read-table-map")) {
                    ix++;
                    setReadTableMapFileName(args[ix]);
                } else if (args[ix].equals("-ig") || args[ix].equals("--ignore-list")) {
                    ix++;

                    setIgnoreList(args[ix]);
                } else if (args[ix].equals("-co") || args[ix].equals("--copy-list")) {
                    ix++;

                    setCopyList(args[ix]);
                } else if (args[ix].equals("-de") || args[ix].equals("--default-list")) {
                    ix++;
                    setDefaultList(args[ix]);
                } else if (args[ix].equals("-bl") || args[ix].equals("--batch-limit")) {
                    ix++;

                    // A non-numeric value throws NumberFormatException, which takes the same exit
                    // path as an unknown option.
                    setBatchLimit(Integer.parseInt(args[ix]));
                } else if (args[ix].equals("-cl") || args[ix].equals("--commit-limit")) {
                    ix++;

                    setCommitLimit(Integer.parseInt(args[ix]));
                } else if (args[ix].equals("-th") || args[ix].equals("--thread-count")) {
                    ix++;

                    setThreadCount(Integer.parseInt(args[ix]));
                } else if (args[ix].equals("-rck") || args[ix].equals("--reset-crypto-key")) {
                    setResetCryptoKey(true);
                } else if (args[ix].equals("-rf") || args[ix].equals("--report-file")) {
                    ix++;

                    setReportFilename(args[ix]);
                } else if (args[ix].equals("-sf") || args[ix].equals("--stop-file")) {
                    ix++;

                    setStopFileName(args[ix]);
                } else if (args[ix].equals("-st") || args[ix].equals("--segment-tables")) {
                    ix++;
                    setSegmentList(args[ix]);
                } else if (args[ix].equals("-dr") || args[ix].equals("--dry-run")) {
                    setDryRun(true);
                } else if (args[ix].equals("-ibv") || args[ix].equals("--ignore-basic-validation")) {
                    setBasicValidation(false);
                } else if (args[ix].equals("-pp") || args[ix].equals("--post-processing")) {
                    setPostProcessing(true);
                } else if (args[ix].equals("-spp") || args[ix].equals("--skip-post-processing")) {
                    setSkipPostProcessing(true);
                } else if (args[ix].equals("-sds") || args[ix].equals("--source-db-schema")) {
                    ix++;
                    setSourcePostgresSchema(args[ix]);
                } else if (args[ix].equals("-tds") || args[ix].equals("--target-db-schema")) {
                    ix++;
                    setTargetPostGresSchema(args[ix]);
                } else if (args[ix].equals("-fs") || args[ix].equals("--fetch-size")) {
                    ix++;
                    setFetchSize(Integer.parseInt(args[ix]));
                }else if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // -h prints the usage and stops parsing, but options seen before it stay set.
                    // The constructor still returns normally, so main goes on to call run().
                    printUsage();
                    return;
                } else {
                    // The exception is caught below, which ends the process with status 1.
                    throw new Exception("Invalid parameter: " + args[ix]);
                }
            }

        } catch (Exception exc) {
            // This catch handles every failure in the loop: a missing value, a bad number, or the
            // unknown-option exception.
            System.err.println("ERROR: Invalid parameters: " + exc.getMessage());
            printUsage();
            System.exit(1);
        }
    }

    /**
     * The ten connection and prefix keys are applied even when absent, which sets those fields to
     * null; the password setters also pass such a null on to decryptPassword. Every other key
     * changes its field only when it is present. Boolean.parseBoolean treats anything other than a
     * case-insensitive "true" as false.
     */
    public void parseParameters(Properties props) {
        setSourceJdbcDriver(props.getProperty("source-driver"));
        setSourceJdbcConnection(props.getProperty("source-connection"));
        setSourceJdbcUsername(props.getProperty("source-user"));
        setSourceJdbcPassword(props.getProperty("source-password"));

        setTargetJdbcDriver(props.getProperty("target-driver"));
        setTargetJdbcConnection(props.getProperty("target-connection"));
        setTargetJdbcUsername(props.getProperty("target-user"));
        setTargetJdbcPassword(props.getProperty("target-password"));

        setSourcePrefix(props.getProperty("source-table-prefix"));
        setTargetPrefix(props.getProperty("target-table-prefix"));

        if (props.containsKey("create-vstamp")) setCreateVStamp(Boolean.parseBoolean(props.getProperty("create-vstamp")));
        if (props.containsKey("invalidate-views")) setInvalidateViews(Boolean.parseBoolean(props.getProperty("invalidate-views")));
        if (props.containsKey("rename-dar-objects")) setRenameDarObjects(Boolean.parseBoolean(props.getProperty("rename-dar-objects")));
        if (props.containsKey("exclude-audit")) setExcludeAudit(Boolean.parseBoolean(props.getProperty("exclude-audit")));
        if (props.containsKey("audit-only")) setAuditOnly(Boolean.parseBoolean(props.getProperty("audit-only")));
        if (props.containsKey("truncate-audit")) setTruncateAudit(Boolean.parseBoolean(props.getProperty("truncate-audit")));
        if (props.containsKey("audit-where-clause")) setAuditWhereClause(props.getProperty("audit-where-clause"));
        if (props.containsKey("force-clone")) setForceClone(Boolean.parseBoolean(props.getProperty("force-clone")));
        if (props.containsKey("test-only")) setTestOnly(Boolean.parseBoolean(props.getProperty("test-only")));
        if (props.containsKey("truncate-dmi-object")) setTruncateDmiObject(Boolean.parseBoolean(props.getProperty("truncate-dmi-object")));
        if (props.containsKey("index-only")) setIndexOnly(Boolean.parseBoolean(props.getProperty("index-only")));
        if (props.containsKey("no-batch")) setNoBatch(Boolean.parseBoolean(props.getProperty("no-batch")));
        if (props.containsKey("skip-indexes")) setSkipIndexes(Boolean.parseBoolean(props.getProperty("skip-indexes")));
        if (props.containsKey("table-map")) setTableMapFileName(props.getProperty("table-map"));
        if (props.containsKey("read-table-map")) setReadTableMapFileName(props.getProperty("read-table-map"));
        if (props.containsKey("ignore-list")) setIgnoreList(props.getProperty("ignore-list"));
        if (props.containsKey("copy-list")) setCopyList(props.getProperty("copy-list"));
        if (props.containsKey("default-list")) setDefaultList(props.getProperty("default-list"));
        if (props.containsKey("batch-limit")) setBatchLimit(Integer.parseInt(props.getProperty("batch-limit")));
        if (props.containsKey("commit-limit")) setCommitLimit(Integer.parseInt(props.getProperty("commit-limit")));
        if (props.containsKey("thread-count")) setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
        if (props.containsKey("reset-crypto-key")) setResetCryptoKey(Boolean.parseBoolean(props.getProperty("reset-crypto-key")));
        if (props.containsKey("report-file")) setReportFilename(props.getProperty("report-file"));
        if (props.containsKey("segment-tables")) setSegmentList(props.getProperty("segment-tables"));
        if (props.containsKey("dry-run")) setDryRun(Boolean.parseBoolean(props.getProperty("dry-run")));
        // The value is negated: ignore-basic-validation=true sets basicValidation to false.
        if (props.containsKey("ignore-basic-validation")) setBasicValidation(!Boolean.parseBoolean(props.getProperty("ignore-basic-validation")));
        if (props.containsKey("post-processing")) setPostProcessing(Boolean.parseBoolean(props.getProperty("post-processing")));
        if (props.containsKey("stop-file")) setStopFileName(props.getProperty("stop-file"));
        if (props.containsKey("skip-post-processing")) setSkipPostProcessing(Boolean.parseBoolean(props.getProperty("skip-post-processing")));

    }

    /**
     * Writes the option summary to standard error. It is called for -h, after a parse error, and
     * when validate() fails.
     */
    private void printUsage() {
        System.err.println("Cloner Parameters (version: " + Cloner._version + ")");
        System.err.println("-sd (--source-driver) <driver class>          [MANDATORY] : Source JDBC driver to use for connection");
        System.err.println("-sc (--source-connection) <connect string>    [MANDATORY] : Source JDBC connection string");
        System.err.println("-su (--source-user)                           [MANDATORY] : Source JDBC username");
        System.err.println("-sp (--source-password)                       [MANDATORY] : Source JDBC password");
        System.err.println("-stp (--source-table-prefix)                  [MANDATORY] : Source table prefix");

        System.err.println("-td (--target-driver) <driver class>          [MANDATORY] : Target JDBC driver to use for connection");
        System.err.println("-tc (--target-connection) <connect string>    [MANDATORY] : Target JDBC connection string");
        System.err.println("-tu (--target-user)                           [MANDATORY] : Target JDBC username");
        System.err.println("-tp (--target-password)                       [MANDATORY] : Target JDBC password");
        System.err.println("-ttp (--target-table-prefix)                  [MANDATORY] : Target table prefix");

        System.err.println("-cv (--create-vstamp)                         [OPTIONAL]  : Create the entry in the vstamp table needed by SQL Server");
        System.err.println("-iv (--invalidate-views)                      [OPTIONAL]  : Invalidate views in target");
        System.err.println("-rdo (--rename-dar-objects)                   [OPTIONAL]  : Change dmc_dar object names to avoid problems updating DARs with Aspect types");
        System.err.println("-xa (--exclude-audit)                         [OPTIONAL]  : Exclude dm_audit* tables from the cloning process");
        System.err.println("-ao (--audit-only)                            [OPTIONAL]  : Clone only the dm_audit* tables");
        System.err.println("-ta (--truncate-audit)                        [OPTIONAL]  : Truncate dm_audittrail* tables \u2013 valid only if the --exclude-audit option is used");
        System.err.println("-aw (--audit-where-clause) <clause>           [OPTIONAL]  : Where clause applied to migration of dm_audit* tables");

        System.err.println("-fc (--force-clone)                           [OPTIONAL]  : Continue cloning even in case of errors");
        System.err.println("-to (--test-only)                             [OPTIONAL]  : Run DB connection and basic clone tests ONLY");
        System.err.println("-tdo (--truncate-dmi-object)                  [OPTIONAL]  : Truncate the dmi_object table");
        System.err.println("-io (--index-only)                            [OPTIONAL]  : Only realign the indexes in the target database");
        System.err.println("-nb (--no-batch)                              [OPTIONAL]  : Submit single INSERTs instead of batches");
        System.err.println("-si (--skip-indexes)                          [OPTIONAL]  : Skip index realignment in the target database");

        System.err.println("One of -rtm and -tm must be provided:");

        System.err.println("-tm (--table-map) <filename>                  [MANDATORY] : Write the aspect table map to this file");
        System.err.println("-rtm (--read-table-map) <filename>            [MANDATORY] : Read the aspect table map from this file");

        System.err.println("-ig (--ignore-list)  <table1,table2,...>      [OPTIONAL]  : List of tables to ignore during cloning");
        System.err.println("-co (--copy-list)  <table1,table2,...>        [OPTIONAL]  : List of tables to clone, ignore everything else!!");
        System.err.println("-de (--default-list) <override file>          [OPTIONAL]  : Override file to override certain columns");

        System.err.println("-bl (--batch-limit) <rows per batch>          [OPTIONAL]  : Number of rows in a batch, default 10000");
        System.err.println("-cl (--commit-limit) <batches per commit>     [OPTIONAL]  : Number of batches before a commmit, default 10000");
        System.err.println("-th (--thread-count) <number of threads>      [OPTIONAL}  : Number of threads to use (default = 10)");

        System.err.println("-rck (--reset-crypto-key)                     [OPTIONAL]  : Reset crypto keys (use if aek.key changed)");

        System.err.println("-rf (--report-file)                           [OPTIONAL]  : Name of the report file to be generated");
        System.err.println("-st (--segment-tables) <table1,table2....>    [OPTIONAL]  : List of tables to split into multiple tasks during cloning");
        System.err.println("-dr (--dry-run)                               [OPTIONAL]  : Run in dry run mode without committing any changes");
        System.err.println("-ibv (--ignore-basic-validation)              [OPTIONAL]  : No validation tests are run");
        System.err.println("-pp (--post-processing)                       [OPTIONAL]  : Do only post processing");
        System.err.println("-sf (--stop-file) <stop file name>            [OPTIONAL]  : Control file used to pause processing");

        System.err.println("-h (--help)                                   [OPTIONAL]  : Show this text");

    }

    /**
     * Checks every rule before returning, so one call reports every problem at once. The rules:
     * all ten connection and prefix settings are non-null, at least one table-map file name is
     * given, audit-only and exclude-audit are not both set, truncate-audit comes with
     * exclude-audit, and neither index option is set.
     */
    public boolean validate() {
        boolean ret = true;

        if (getTargetJdbcDriver() == null) {
            System.err.println("Target JDBC driver name must be provided!");
            ret = false;
        }
        if (getTargetJdbcConnection() == null) {
            System.err.println("Target JDBC connection string must be provided!");
            ret = false;
        }
        if (getTargetJdbcUsername() == null) {
            System.err.println("Target JDBC username must be provided!");
            ret = false;
        }
        if (getTargetJdbcPassword() == null) {
            System.err.println("Target JDBC password must be provided!");
            ret = false;
        }
        if (getSourceJdbcDriver() == null) {
            System.err.println("Source JDBC driver name must be provided!");
            ret = false;
        }
        if (getSourceJdbcConnection() == null) {
            System.err.println("Source JDBC connection string must be provided!");
            ret = false;
        }
        if (getSourceJdbcUsername() == null) {
            System.err.println("Source JDBC username must be provided!");
            ret = false;
        }
        if (getSourceJdbcPassword() == null) {
            System.err.println("Source JDBC password must be provided!");
            ret = false;
        }
        if (getTargetPrefix() == null) {
            System.err.println("Target prefix must be provided!");
            ret = false;
        }
        if (getSourcePrefix() == null) {
            System.err.println("Source prefix must be provided!");
            ret = false;
        }
        if (getTableMapFileName() == null && getReadTableMapFileName() == null) {
            System.err.println("Either Table map file name or Read Table map file name must be provided!");
            ret = false;
        }
        if (isAuditOnly() && isExcludeAudit()) {
            System.err.println("Only one of --audit-only and --exclude-audit can be specified!");
            ret = false;
        }
        if (isTruncateAudit() && !isExcludeAudit()) {
            System.err.println("--truncate-audit is only valid if --exclude-audit is set!");
            ret = false;
        }
        if (isIndexOnly() || isSkipIndexes()) {
            System.err.println("--skip-indexes and --index-only options are DISCONTINUED!");
            ret = false;
        }

        return ret;
    }

    /**
     * Run method for the Cloner. Takes all parameters and calls actual Clone. Connects to the Docbase, gets list of tables to process and starts up the multithreaded cloner with the table list.
     */
    public void run() {
        // Nothing connects until validate() passes. On failure the usage is printed and run()
        // returns without exiting the process.
        if (!validate()) {
            printUsage();
            return;
        }

        try {
            long overallStart = System.currentTimeMillis();

            lgr.info("----------------------------------------------------");
            lgr.info("Cloner Version: " + Cloner._version);
            lgr.info("Run Parameters:");
            // toString masks the passwords unless the show.password system property is TRUE.
            lgr.info(toString());
            lgr.info("----------------------------------------------------");

            if (isTestOnly()) {
                lgr.info("##### TEST ONLY #####");
            }
            if (isDryRun()) {
                printDryRunBanner(true);
            }

            // These two connections serve only the main thread: metadata, type checks, truncating
            // segmented tables, and the summary report. Executors get the connection settings
            // through params, not these connections.
            _src = connect(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
            _trg = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());

            _targetPrefix = getTargetPrefix();
            _sourcePrefix = getSourcePrefix();

            // PostgreSQL needs the schema quoted and followed by a dot. Example: source prefix abc
            // becomes "abc". in the field, so getSourcePrefix, getEngineParameters and every later
            // SQL statement use the quoted form.
            if (isSourcePostgre() && !_sourcePrefix.equalsIgnoreCase("")) { // for postgres we need to encase chema name in ""
                _sourcePrefix = "\"" + getSourcePrefix() + "\"."; // we also need . as well
            }
            lgr.info("Source DB Prefix: " + getSourcePrefix());
            lgr.info("Target DB Prefix: " + getTargetPrefix());
            if (isSourcePostgre()) lgr.info("Source Postgres Schema: " + getSourcePostgresSchema());
            if (isTargetPostgre()) lgr.info("Target Postgres Schema: " + getTargetPostGresSchema());

            // When the target lacks some source types, the copy is stopped unless force clone or
            // test only is set. Audit-only runs skip the type check and get an empty table map, so
            // getMappedTargetTableName leaves audit names unmapped.
            boolean bContinue = true;
            if (!_bAuditOnly) {
                createAspectTableMap();

                if (!customTypesExist()) {
                    if (!_bForceClone && !_bTestOnly) {
                        bContinue = false;
                    }
                }
            } else {
                _tableMap = new TableMap();
            }

            lgr.info("**** Custom Type Validation Complete ****");
            // performValidation opens and closes its own connections. A false result ends the
            // process with status 1, in test-only and dry-run mode as well.
            if (isBasicValidation()) {
                lgr.info("**** Performing basic validation *****");

                if (!performValidation()) {
                    lgr.fatal("Basic validation failed");
                    System.exit(1);
                }

                lgr.info("**** Basic validation successful ****");
            } else {
                lgr.warn("Basic validation is ignored");
            }

            // If post processing, then do the post processing and exit
            if (_isPostProcessing) {
                _dmd = _src.getMetaData();
                doPostProcessing(null);

            } else if (bContinue) {

                // getTables reads the source catalog through _dmd.
                _dmd = _src.getMetaData();

                ArrayList<String> tableList = getTables();

                // Test-only mode logs the table list and the columns of dm_sysobject_s, then
                // closes both connections. It copies nothing and does no post processing.
                if (isTestOnly()) {
                    lgr.info("TEST: Table Count " + tableList.size());
                    for (String thisTable : tableList) {
                        lgr.info("TEST: Table: " + thisTable);
                    }

                    // detailed output of the columns for "dm_sysobject_s"

                    ResultSet srcCols;

                    // Schema choice per source: Oracle uses the upper-cased user name, SQL Server
                    // dbo, and PostgreSQL and DB2 the configured schema. The table name is upper
                    // case except on SQL Server and PostgreSQL.
                    if (isSourceOracle()) {
                        srcCols = _src.getMetaData().getColumns(null, getSourceJdbcUsername().toUpperCase(), "DM_SYSOBJECT_S", null);
                    } else if (isSourceSQLServer()) {
                        srcCols = _src.getMetaData().getColumns(null, "dbo", "dm_sysobject_s", null);
                    } else if (isSourcePostgre()) {
                        srcCols = _src.getMetaData().getColumns(null, getSourcePostgresSchema(), "dm_sysobject_s", null);
                    } else if (isSourceDB2()) {
                        srcCols = _src.getMetaData().getColumns(null, getSourcePostgresSchema(), "DM_SYSOBJECT_S", null);
                    } else {
                        srcCols = _src.getMetaData().getColumns(null, getSourceJdbcUsername().toUpperCase(), "DM_SYSOBJECT_S", null);
                    }

                    lgr.info("TEST: Columns for dm_sysobject_s:");

                    while (srcCols.next()) {
                        lgr.info("TEST: Column: " + srcCols.getString(4));
                    }

                    srcCols.close();
                    // End detailed output

                    lgr.info("Disconnecting main DB connections...");
                    try {
                        _src.close();
                    } catch (Exception e) {
                    }
                    try {
                        _trg.close();
                    } catch (Exception e) {
                    }

                } else {
                    lgr.info("**** Migrating Tables ****");

                    // A fixed pool of _threadCount threads. Tasks submitted beyond that wait in
                    // the pool queue, which the status loop below reports.
                    ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
                    lgr.info("Maximum Thread Pool Size" + threadPool.getMaximumPoolSize());

                    // One parameter object and one engine pool are shared by every task submitted
                    // below.
                    CloneEngineParameters params = getEngineParameters();

                    // Header of the CSV-style statistics log; the rows appear under the STATS
                    // logger.
                    Logger.getLogger("STATS").info("Time (ms),Table Name,Insert Count,Row Count,Truncated,Skipped,Duplicate");

                    CloneEnginePool enginePool = new CloneEnginePool(params);

                    Properties duplicateFields = null;
                    // read default duplicate checking properties
                    String duplsFile = System.getProperty("DUPLICATE_FIELDS");
                    if (duplsFile != null) {
                        lgr.info("Reading duplicate fields defintitions from: " + duplsFile);
                        duplicateFields = PropertyUtility.readFromFile(duplsFile);
                    }

                    // define custom where clauses
                    Properties clauses = null;

                    // read default custom clauses properties
                    String clausesFile = System.getProperty("CUSTOM_WHERE_CLAUSES");
                    if (clausesFile != null) {
                        lgr.info("Reading custom where clause defintitions from: " + clausesFile);
                        clauses = PropertyUtility.readFromFile(clausesFile);
                    } else {
                        clauses = new Properties();
                    }


                    // The source name goes to the task in the source's case, and the target name
                    // is mapped through the aspect table map and then cased for the target.
                    for (String tableName : tableList) {
                        lgr.info(tableName);

                        lgr.debug("sourceTableName=" + tableName);

                        String duplicateField = null;
                        if (duplicateFields != null) {
                            duplicateField = duplicateFields.getProperty(tableName.toLowerCase());
                        }

                        // Audit tables in the segment list get sixteen tasks. Examples: with an
                        // empty audit clause the first clause is WHERE r_object_id LIKE '%0'; with
                        // WHERE x=1 it is WHERE x=1 AND r_object_id LIKE '%0'. No table is
                        // truncated by the main thread on this branch.
                        if (isAuditOnly()) {
                            if (segmentListContains(tableName)) {
                                for (String a : getSegmentListForTable(tableName)) {
                                    String auditSegmentWhereClause = null;
                                    if (getAuditWhereClause() == null || getAuditWhereClause().isEmpty()) {
                                        auditSegmentWhereClause = "WHERE r_object_id LIKE '" + a + "'";
                                    } else {
                                        auditSegmentWhereClause = getAuditWhereClause() + " AND r_object_id LIKE '" + a + "'";
                                    }
                                    lgr.info("Submitting segmented audit task, where clause: " + auditSegmentWhereClause);

                                    CloneExecutor ex = new CloneExecutor(this, enginePool, params, getShortSourceTableName(tableName), getShortTargetTableName(getMappedTargetTableName(tableName)), auditSegmentWhereClause, duplicateField, false, false, true);

                                    threadPool.execute(ex);
                                }
                            } else {
                                threadPool.execute(new CloneExecutor(this, enginePool, params, getShortSourceTableName(tableName), getShortTargetTableName(getMappedTargetTableName(tableName)), getAuditWhereClause(), duplicateField, false, false, false));
                            }
                        } else {
                            // Example: a properties entry dm_user_s=user_state=0 gives WHERE
                            // user_state=0 for dm_user_s only.
                            String customWhereClause = null;
                            if (clauses.containsKey(tableName)) {
                                customWhereClause = "WHERE " + clauses.getProperty(tableName);
                            }

                            // A segmented table is cleared once, here in the main thread, before
                            // its sixteen tasks are submitted. Clearing is skipped in dry run and
                            // whenever a duplicate field or custom clause is set. If both TRUNCATE
                            // and DELETE fail, bMigrateTable is false and the table gets no tasks.
                            if (segmentListContains(tableName)) {
                                boolean bFirstSeg = true;
                                boolean bMigrateTable = true;
                                if (!isDryRun()) { // in dry run, don't actually truncate!
                                    if (!(duplicateField != null || customWhereClause != null)) { // if there is a duplicate field defined, or if we are using a custom where clause, then we don't truncate
                                        bMigrateTable = truncateTable(getMappedTargetTableName(tableName));
                                    }
                                }

                                if (bMigrateTable) {
                                    // Each pattern matches ids by their last character, so the
                                    // sixteen tasks split the rows whose r_object_id ends in 0-9
                                    // or a-f. A row ending in any other character falls in no
                                    // segment.
                                    for (String a : getSegmentListForTable(tableName)) {
                                        String segmentWhereClause = null;
                                        if (customWhereClause == null) {
                                            segmentWhereClause = "WHERE r_object_id LIKE '" + a + "'";
                                        } else {
                                            segmentWhereClause = customWhereClause + " AND r_object_id LIKE '" + a + "'";
                                        }
                                        lgr.info("Submitting segmented task, where clause: " + segmentWhereClause);

                                        CloneExecutor ex = new CloneExecutor(this, enginePool, params, getShortSourceTableName(tableName), getShortTargetTableName(getMappedTargetTableName(tableName)), segmentWhereClause, duplicateField, false, false, true);
                                        threadPool.execute(ex);
                                        bFirstSeg = false;
                                    }
                                }
                            } else {
                                // A single task per table. It receives an empty clause when no
                                // custom clause exists, and the truncate argument is true only
                                // when there is neither a duplicate field nor a custom clause.
                                CloneExecutor ex = new CloneExecutor(this, enginePool, params, getShortSourceTableName(tableName), getShortTargetTableName(getMappedTargetTableName(tableName)),
                                        customWhereClause == null ? "" : customWhereClause, duplicateField, false,
                                        (duplicateField == null && customWhereClause == null), // only truncate if no duplicate field and not using custom where clause
                                        false
                                );

                                threadPool.execute(ex);
                            }
                        }
                    }

                    // shutdown() stops new submissions but lets the queued and running tasks
                    // finish. The loop below waits for them.
                    threadPool.shutdown();

                    lgr.info("Disconnecting main DB connections...");
                    // The main connections are closed while tasks are still running.
                    // doPostProcessing opens new ones before using them.
                    try {
                        _src.close();
                    } catch (Exception e) {
                    }
                    try {
                        _trg.close();
                    } catch (Exception e) {
                    }

                    // Wakes every 60 seconds until all tasks are done, each time logging the pool
                    // counters and the status of each engine.
                    while (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
                        lgr.info("Thread Pool Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount());
                        printThreadStatusDetail(enginePool);
                    }

                    lgr.info("Thread Pool Final Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount());

                    // Post processing receives the same table list, so the report covers exactly
                    // the tables that were submitted.
                    if (!isSkipPostProcessing()) {
                        lgr.info("------------------- Post Processing --------------------");
                        doPostProcessing(tableList);
                    }
                }

                long overallEnd = System.currentTimeMillis();
                lgr.info("Overall time: " + (overallEnd - overallStart) + "ms");

                if (isDryRun()) {
                    printDryRunBanner(false);
                }
            }

            // now close the connections
            try {
                // Both connections are closed again here on every path. Closing an already closed
                // connection is harmless, and the exception is ignored.
                _src.close();
            } catch (Exception e) {
            }
            try {
                // Post-processing steps skip their commits in dry run, so their changes are still
                // pending on _trg, and this rollback discards them before the close.
                if (isDryRun()) {
                    lgr.info("--------------- Dry RUN. Reverting changes done in post processing -------------");
                    _trg.rollback(); // revert the post processing changes made during a dry run

                }

                _trg.close();
            } catch (Exception e) {
                lgr.error(e.getMessage());
            }
        } catch (Exception e) {
            // Any exception from connecting, mapping, listing or post processing ends the run here
            // with a log entry.
            lgr.error("Error running Clone: " + e.getMessage(), e);
        }
    }

    /**
     * Clears a mapped target table before its segmented copy and reports whether the copy may go
     * ahead. TRUNCATE is tried first; if the database refuses it, a DELETE of every row is tried,
     * and false is returned only when both fail. The finally block commits outside dry run, so the
     * table is empty before any segment task starts.
     */
    private boolean truncateTable(String tableName) throws SQLException {
        boolean bOK = false;
        String sql = "TRUNCATE TABLE " + getTargetTableName(tableName);
        Statement stmt = _trg.createStatement();
        lgr.info("Truncating table in main thread: " + sql);
        try {
            stmt.execute(sql);
            lgr.info("Table: " + tableName + " truncated");
            bOK = true;
        } catch (Exception exe) {
            lgr.warn("Cannot truncate the table, so deleting rows one by one " + tableName + ": " + exe.getMessage());
            try {
                String del = "DELETE from " + _targetPrefix + tableName;
                stmt.execute(del);
                bOK = true;
            } catch (Exception exc2) {
                lgr.error("Cannot truncate the table: " + tableName);
            }
        } finally {
            if (!isDryRun()) {
                _trg.commit();
            }
            stmt.close();
        }
        return bOK;
    }

    // post processing
    private void doPostProcessing(ArrayList<String> tableList) throws Exception {
        // Runs after the copy on fresh connections, because run() closed the main ones. The order:
        // i_type overrides, user fields and structured-data type IDs; then the optional vstamp,
        // view and DAR steps; then, outside dry run, aspect references, the dmi_object_type
        // rebuild and optional truncations. Audit-only runs skip all fixes and only write the
        // report.
        if (tableList == null) {
            tableList = getTables();
        }

        // reconnect database connections
        lgr.info("Reconnecting main DB connections...");
        // The connections are reopened here because run() closed them after shutting down the
        // pool; every step below uses _src and _trg.
        _src = connect(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
        _trg = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());

        if (!_bAuditOnly) {
            // post clone processing - patches the copied data with type IDs of the custom types
            patchITypeValues();

            // fix user issues
            fixUserIssues();

                /// do post processing to fix structured document information
                fixSDTypeIDs(_src,_trg);

            if (isCreateVStamp()) {
                createVStampEntry();
            }

            if (isInvalidateViews()) {
                invalidateViews();
            }

            if (isRenameDarObjects()) {
                renameDarObjects();
            }

            if (!isDryRun()) {
                // update the "references" in the aspect tables
                updateAspectTableReferences();

                // recreate the object_type objects
                _objectTypeDiff = recreateObjectTypeEntries();

                if (isTruncateAudit()) {
                    truncateAudit();
                }

                if (isTruncateDmiObject()) {
                    truncateDmiObject();
                }

                if (isResetCryptoKey()) {
                    resetCryptoKey();
                }
            }
        }
        createSummaryReport(tableList);
    }

    /**
     * Aligns i_sharing_type in the target's dmc_wfsd_element_parent_s with the target's dm_type_s
     * ids. For each distinct source pair (i_sharing_type, type name), target rows still holding
     * the source id get the target id with its first character replaced by x. A final update turns
     * every x into 0, so ids must be 16 characters. The x form keeps an updated row from matching
     * a later source id in the same loop.
     */
    public void fixSDTypeIDs(Connection src,Connection trg) {

        try {
            Statement srcStmt = src.createStatement();
            // prepare 1st query that will find type ID in target for a certain type
            PreparedStatement trgFindTypeID = trg.prepareStatement("SELECT r_object_id AS r_object_id FROM " + getTargetTableName("dm_type_s") + " WHERE name = ?");

            // prepare 2nd query which will update structured data object type id in target
            PreparedStatement trgUpdateTypeID = trg.prepareStatement("UPDATE " + getTargetTableName("dmc_wfsd_element_parent_s") + " SET i_sharing_type = ? WHERE i_sharing_type = ?");

            ResultSet rsSrc = srcStmt.executeQuery("SELECT DISTINCT i_sharing_type AS i_sharing_type, r_object_type AS r_object_type FROM "
                    + getSourceTableName("dmc_wfsd_element_parent_sp") + " ORDER BY i_sharing_type, r_object_type");

            int changeCount = 0;
            lgr.info("Updating i_sharing_type IDs in target...");
            while (rsSrc.next()) {
                String thisTypeName = rsSrc.getString("r_object_type");
                String thisSrcTypeID = rsSrc.getString("i_sharing_type");
                lgr.info("Type name: " + thisTypeName + " Source ID: " + thisSrcTypeID);
                // get type id in target
                trgFindTypeID.setString(1, thisTypeName);
                ResultSet rsFindTypeID = trgFindTypeID.executeQuery();
                if (rsFindTypeID.next()) {
                    String trgTypeID = rsFindTypeID.getString("r_object_id");
                    if (!trgTypeID.equals(thisSrcTypeID)) {
                        // we have to update target type ID in i_sharing_type-s
                        trgUpdateTypeID.setString(1, "x" + trgTypeID.substring(1));
                        trgUpdateTypeID.setString(2, thisSrcTypeID);
                        int r = trgUpdateTypeID.executeUpdate();
                        lgr.info("Updating type ID to target ID: " + trgTypeID + " " + r + " row(s) updated");
                        changeCount += r;
                    } else {
                        lgr.info("Target Type ID = Source Type ID, no update required");
                    }
                } else {
                    lgr.error("Structured Data Type not found in target: " + thisTypeName);
                }
                rsFindTypeID.close();
            }
            rsSrc.close();
            srcStmt.close();
            trgFindTypeID.close();
            trgUpdateTypeID.close();

            // The final update runs only when some row changed. It replaces the first character
            // with 0 and keeps characters 2 to 16.
            if (changeCount > 0) {
                // remove the x prefixes created to avoid ID collisions

                Statement finalUpdate = trg.createStatement();

                // Same update in three dialects: PostgreSQL uses SUBSTRING from/for with ||,
                // Oracle uses SUBSTR with ||, and any other database uses SUBSTRING with +.
                if (isTargetPostgre()) {
                    int r = finalUpdate.executeUpdate("UPDATE " + getTargetTableName("dmc_wfsd_element_parent_s") + " SET i_sharing_type = '0' || SUBSTRING(i_sharing_type from 2 for 15) WHERE i_sharing_type LIKE 'x%'");

                    lgr.info("Final update on i_sharing_type: " + r + " changeCount: " + changeCount);
                } else if (isTargetOracle()) {
                    int r = finalUpdate.executeUpdate("UPDATE " + getTargetTableName("dmc_wfsd_element_parent_s") + " SET i_sharing_type = '0' || SUBSTR(i_sharing_type, 2, 15) WHERE i_sharing_type LIKE 'x%'");

                    lgr.info("Final update on i_sharing_type: " + r + " changeCount: " + changeCount);

                } else {
                    int r = finalUpdate.executeUpdate("UPDATE " + getTargetTableName("dmc_wfsd_element_parent_s") + " SET i_sharing_type = '0' + SUBSTRING(i_sharing_type, 2, 15) WHERE i_sharing_type LIKE 'x%'");
                    // for mssql we have to user mssql substring function

                    lgr.info("Final update on i_sharing_type: " + r + " changeCount: " + changeCount);

                }
            } else {
                lgr.info("No updates required to i_sharing_type IDs");
            }
            // A commit here also makes the fixUserIssues updates, which share this connection in
            // doPostProcessing, permanent.
            if (!isDryRun()) {
                trg.commit();
            }


        } catch (SQLException sqle) {
            // Any SQL error is logged and swallowed, so post processing continues. Updates made
            // before the error stay pending and are committed by a later commit on the same
            // connection.
            lgr.error("Error updating SD type IDs", sqle);
        }
    }

    /**
     * Checks that the source tables exist in the target (directly or through the aspect table map)
     * and compares the column names and sizes of the source and target tables.
     */

    private boolean performValidation() {
        // Validation opens its own two connections and closes them in finally, so _src and _trg
        // are not touched.
        DatabaseMetaData sourceDmdTables = null;
        DatabaseMetaData trgDmdTables = null;

        Connection sourceConnection;
        try {
            sourceConnection = connect(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
        }
        catch (Exception exe) {
            lgr.error("Please check source connection details");
            return false;
        }

        Connection trgConnection;
        try {
            trgConnection = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
        } catch (Exception exe) {
            lgr.error("Please check target connection details");
            return false;
        }

        ArrayList<String> sourceTablelist = new ArrayList<String>();
        ArrayList<String> trgTableList = new ArrayList<String>();
        boolean success = true;
        String[] tempTypeList = {"TABLE"};
        ResultSet rsTables;
        try {

            sourceDmdTables = sourceConnection.getMetaData();
            // A copy list is taken as given, without the type-table, ignore or audit filters
            // applied to the catalog scan.
            if (hasCopyList()) {
                for (String tableName : getCopyList()) {
                    sourceTablelist.add(tableName);
                }
            } else {
                if (isSourceSQLServer()) {
                    rsTables = sourceDmdTables.getTables(cleanSourcePrefix(), "dbo", null, tempTypeList);
                } else if (isSourcePostgre()) {
                    rsTables = sourceDmdTables.getTables(null, getSourcePostgresSchema(), null, tempTypeList);
                } else if (isSourceDB2()) {
                    rsTables = sourceDmdTables.getTables(null, getSourcePostgresSchema(), null, tempTypeList);
                } else {
                    rsTables = sourceDmdTables.getTables(null, getSourceJdbcUsername().toUpperCase(), null, tempTypeList);
                }

                while (rsTables.next()) {
                    String tableName = rsTables.getString(3).toLowerCase();
                    // dm_type*, dmi_type_info* and dmi_index* tables are left out here, as in
                    // getTables. The target's own rows for these are patched or rebuilt in post
                    // processing.
                    if (tableName.startsWith("dm_type") || tableName.toLowerCase().startsWith("dmi_type_info") || tableName.toLowerCase().startsWith("dmi_index")) {
                        // skip dm_type*, dmi_type_info* and dmi_index* tables
                    } else {
                        if (ignoreListContains(tableName)) {
                            lgr.info(tableName + " is in the ignore list, skipping");
                        } else {
                            if (_bAuditOnly) {
                                if (tableName.startsWith("dm_audittrail")) {
                                    sourceTablelist.add(tableName);
                                }
                            } else {
                                if (_bExcludeAudit) {
                                    if (!tableName.startsWith("dm_audittrail")) {
                                        sourceTablelist.add(tableName);
                                    }
                                } else {
                                    sourceTablelist.add(tableName);
                                }
                            }
                        }
                    }
                }

                rsTables.close();
            }

            // Target table names are lower-cased too, so the contains() checks below compare lower
            // case with lower case.
            trgDmdTables = trgConnection.getMetaData();

            if (isTargetSQLServer()) {
                rsTables = trgDmdTables.getTables(cleanTargetPrefix(), "dbo", null, tempTypeList);
            } else if (isTargetPostgre()) {
                rsTables = trgDmdTables.getTables(null, getTargetPostGresSchema(), null, tempTypeList);
            } else {
                rsTables = trgDmdTables.getTables(null, getTargetJdbcUsername().toUpperCase(), null, tempTypeList);
            }

            while (rsTables.next()) {
                String tableName = rsTables.getString(3).toLowerCase();
                trgTableList.add(tableName);

            }

            rsTables.close();

            for (String table : sourceTablelist) {

                // A name missing from the target may be an aspect table. The last two characters,
                // such as _s or _r, are split off, the rest is looked up in the table map, and the
                // suffix is put back on the target name. Example: with map dmi_a → dmi_b, dmi_a_s
                // passes if dmi_b_s exists in the target or is ignored.
                if (!trgTableList.contains(table)) {
                    // the table may exist in the target under a mapped aspect table name
                    String tableSuffix = table.substring(table.length() - 2, table.length());
                    TableMapEntry en = _tableMap.getEntryForSourceTableName(table.substring(0, table.length() - 2));
                    boolean bMapped = false;
                    if (en != null) {
                        String thisTrgName = en.getTargetTableName() + tableSuffix;
                        lgr.info(" Maps to type: " + thisTrgName + " in the target (Aspect: " + en.getAspectName() + ") ... ");
                        bMapped = trgTableList.contains(thisTrgName) || ignoreListContains(thisTrgName);
                    }
                    if (!bMapped) {
                        lgr.error("Table " + table + " do not exist in target");
                        success = false;
                    }
                } else {

                    // Columns are compared only for tables found under the same name. Mapped
                    // aspect tables only get the existence check above.
                    ResultSet srcResultColumn;
                    if (isSourceSQLServer()) {
                        srcResultColumn = sourceDmdTables.getColumns(cleanSourcePrefix(), "dbo", table, null);
                    } else if (isSourcePostgre()) {
                        srcResultColumn = sourceDmdTables.getColumns(null, getSourcePostgresSchema(), table, null);
                    } else if (isSourceDB2()) {
                        srcResultColumn = sourceDmdTables.getColumns(null, getSourcePostgresSchema(), table.toUpperCase(), null);
                    } else {
                        srcResultColumn = sourceDmdTables.getColumns(null, getSourceJdbcUsername().toUpperCase(), table.toUpperCase(), null);
                    }

                    ResultSet trgResultColumn;
                    if (isTargetSQLServer()) {
                        trgResultColumn = trgDmdTables.getColumns(cleanTargetPrefix(), "dbo", table, null);
                    } else if (isTargetPostgre()) {
                        trgResultColumn = trgDmdTables.getColumns(null, getTargetPostGresSchema(), table, null);
                    } else {
                        trgResultColumn = trgDmdTables.getColumns(null, getTargetJdbcUsername().toUpperCase(), table.toUpperCase(), null);
                    }

                    HashMap<String, Integer> srcColumns = new HashMap<String, Integer>();
                    HashMap<String, Integer> trgColumns = new HashMap<String, Integer>();

                    while (srcResultColumn.next()) {
                        srcColumns.put(srcResultColumn.getString("COLUMN_NAME").toLowerCase(), srcResultColumn.getInt("COLUMN_SIZE"));
                    }
                    while (trgResultColumn.next()) {
                        trgColumns.put(trgResultColumn.getString("COLUMN_NAME").toLowerCase(), trgResultColumn.getInt("COLUMN_SIZE"));
                    }

                    // Column problems are only logged. A missing column or a narrower target
                    // column does not make validation fail; only a missing table does.
                    for (String srcColumn : srcColumns.keySet()) {
                        if (!trgColumns.containsKey(srcColumn)) {
                            lgr.error("Column " + srcColumn + " of table " + table + " does not exist in target");
                        } else {
                            // Example: a source column of size 255 against a target column of size
                            // 64 logs a warning that longer values will be cut.
                            if (srcColumns.get(srcColumn) > trgColumns.get(srcColumn)) {
                                lgr.warn("Column " + srcColumn + " of table " + table + " have different size in source and target." +
                                        " If record is greater than " + srcColumns.get(srcColumn) + " than it will be trimmed");
                            }
                        }
                    }
                    srcResultColumn.close();
                    trgResultColumn.close();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            lgr.error(e.getMessage());
            return false;
        } finally {
            try {
                if (!sourceConnection.isClosed()) {
                    sourceConnection.close();
                }
                if (!trgConnection.isClosed()) {
                    // A DB2 target connection is rolled back before it is closed; the other
                    // databases are closed directly.
                    if(isTargetDB2()){
                        trgConnection.rollback();
                    }
                    trgConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * true prints the opening banner before any work, false the closing one after the copy.
     */
    public void printDryRunBanner(boolean header) {
        if (header) {
            lgr.info("----------------------------------------------------------------------");
            lgr.info("Dry Run Mode Active: no changes will be made in the target repository!");
            lgr.info("----------------------------------------------------------------------");
        } else {
            lgr.info("-------------------------------------------------------------------");
            lgr.info("Dry Run Mode Active: no changes were made in the target repository!");
            lgr.info("-------------------------------------------------------------------");
        }

    }


    private List<String> getDistinctObjectTypes(Connection conn, boolean isSource) {
        List<String> typeList = new ArrayList<String>();
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = null;
            if (isSource) {
                rs = stmt.executeQuery("SELECT DISTINCT name FROM " + getSourceTableName("dm_type_s"));
            } else {
                rs = stmt.executeQuery("SELECT DISTINCT name FROM " + getTargetTableName("dm_type_s"));
            }
            while (rs.next()) {
                typeList.add(rs.getString("name").toLowerCase());
            }
            rs.close();
            stmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            lgr.error("Exception in getTypeList", e);
        }
        return typeList;
    }


    /**
     * The patterns do not depend on tableName. Every segmented table gets the same sixteen LIKE
     * patterns, one per final character 0-9 and a-f.
     */
    private String[] getSegmentListForTable(String tableName) {
        String[] segments = {"%0", "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9", "%a", "%b", "%c", "%d", "%e", "%f"};
        return segments;
    }

    /**
     * Called only outside dry run and when truncate-dmi-object is set. The report then expects the
     * target dmi_object count to be zero, that is source minus source.
     */
    private void truncateDmiObject() {

        Statement truncStmt = null;
        try {
            truncStmt = _trg.createStatement();

            int res = truncStmt.executeUpdate("TRUNCATE TABLE dmi_object");

            if (!isDryRun()) {
                _trg.commit();
            }
            lgr.info("dmi_object tuncated: " + res);

        } catch (SQLException sqlexc) {
            lgr.error("Error truncating dmi_object table: " + sqlexc.getMessage(), sqlexc);
        } finally {
            if (truncStmt != null) {
                try {
                    truncStmt.close();
                } catch (SQLException sqlexc2) {
                    lgr.error("Error closing statement: " + sqlexc2.getMessage(), sqlexc2);
                }
            }
        }
    }


    /**
     * One log line per engine in the pool, written on each 60-second status pass in run().
     */
    private void printThreadStatusDetail(CloneEnginePool enginePool) {
        for (CloneEngine eng : enginePool.getEngines()) {
            lgr.info("Engine: " + eng.getEngineID() + ": " + eng.getStatus());
        }
    }

    /**
     * Compares row counts of each listed table between the source and its mapped target, and
     * writes the result to the report file or to standard output. A table passes when target minus
     * source equals the expected difference: 1 for dmi_vstamp_s when vstamp creation is on,
     * _objectTypeDiff for dmi_object_type, minus the source count for a truncated dmi_object,
     * otherwise 0.
     */
    private void createSummaryReport(ArrayList<String> tableList) {
        PrintWriter wr;
        if (getReportFilename() == null) {
            // The standard-output writer is flushed but not closed, so System.out stays usable.
            // Only a file writer is closed at the end.
            wr = new PrintWriter(System.out);
        } else {
            try {
                wr = new PrintWriter(new FileWriter(getReportFilename()));
            } catch (IOException ioexc) {
                lgr.error("Error writing to report file: " + getReportFilename(), ioexc);
                return;
            }
        }

        wr.println("----------------------------");
        wr.println("EMA-Cloner V2 Summary Report");
        wr.println("----------------------------");

        wr.println("Version: " + _version);
        wr.println("");

        // In dry run the target changes were never committed, so no counts are taken.
        if (!isDryRun()) {

            // start create summary report
            wr.println("-------------------------------------------------- -------- -------- ------------------");
            wr.println("TABLE NAME                                          SOURCE   TARGET  STATUS");
            wr.println("-------------------------------------------------- -------- -------- ------------------");


            int passCount = 0;

            try {
                Statement srcStmt = _src.createStatement();
                Statement trgStmt = _trg.createStatement();

                for (String tableName : tableList) {

                    String targetTableName = getMappedTargetTableName(tableName);

                    // Each table has its own try. A failed count query prints an error line for
                    // that table, leaves it out of passCount and moves on to the next table.
                    try {
                        ResultSet srcRs = srcStmt.executeQuery("SELECT COUNT(*) AS the_count FROM " + getSourceTableName(tableName));
                        ResultSet trgRs = trgStmt.executeQuery("SELECT COUNT(*) AS the_count FROM " + getTargetTableName(targetTableName));

                        // A count of -1 means the query returned no row. That value then flows
                        // into the difference check below.
                        long srcCount = -1;
                        long trgCount = -1;

                        if (srcRs.next()) {
                            srcCount = srcRs.getLong("the_count");
                        }
                        srcRs.close();

                        if (trgRs.next()) {
                            trgCount = trgRs.getLong("the_count");
                        }
                        trgRs.close();

                        // The name column is padded with spaces and cut to 50 characters. A mapped
                        // table shows as target/source, for example DMI_B_S/dmi_a_s.
                        if (tableName.equalsIgnoreCase(targetTableName)) {
                            wr.print((targetTableName + "                                                  ").substring(0, 50) + " " + formatLong(srcCount) + " " + formatLong(trgCount));
                        } else {
                            wr.print((targetTableName + "/" + tableName + "                                                  ").substring(0, 50) + " " + formatLong(srcCount) + " " + formatLong(trgCount));
                        }

                        long thisDiff = trgCount - srcCount;
                        long expDiff = 0;

                        // Example: with -cv, a source dmi_vstamp_s of 120 rows and a target of 121
                        // gives thisDiff 1 = expDiff, which prints "OK Counts are expected to
                        // differ by: 1".
                        if (targetTableName.equalsIgnoreCase("dmi_vstamp_s")) {
                            expDiff = isCreateVStamp() ? 1 : 0;
                        } else if (targetTableName.equalsIgnoreCase("dmi_object_type")) {
                            expDiff = _objectTypeDiff;
                        } else if (targetTableName.equalsIgnoreCase("dmi_object") && isTruncateDmiObject()) {
                            // Example: a source dmi_object of 500 rows and a truncated target of 0
                            // gives a difference of -500, which equals -srcCount and passes.
                            expDiff = -srcCount;
                        }

                        if (thisDiff == expDiff) {
                            passCount++;
                            if (expDiff == 0) {
                                wr.println(" OK");
                            } else if (targetTableName.equalsIgnoreCase("dmi_object") && isTruncateDmiObject()) {
                                wr.println(" OK dmi_object count is expected to be 0");

                            } else {
                                wr.println(" OK Counts are expected to differ by: " + expDiff);
                            }


                        } else {
                            wr.println(" ***ERROR***");
                        }

                    } catch (Exception exc) {
                        lgr.error("Error checking table: " + exc.getMessage(), exc);

                        wr.println("***ERROR checking table: " + targetTableName);
                        wr.println("Exception: " + exc.getMessage());
                    }
                }

                wr.println("");
                wr.println("----------------------------");
                wr.println("Table Count: " + tableList.size());
                wr.println("Tables passed: " + passCount);
                // The run is reported clean only when every listed table passed. Tables whose
                // count query threw count as failures.
                if (passCount == tableList.size()) {
                    wr.println("ALL TABLES CLONED OK");
                } else {
                    wr.println("***ERRORS*** PLEASE CHECK LOG FILE OUTPUTS");
                }
                wr.println("----------------------------");

                wr.flush();
            } catch (Exception exc) {
                lgr.info("Error creating report: " + exc.getMessage(), exc);
            }

        } else {
            // dry run
            wr.println("--------------------------------------------------------------------");
            wr.println("---------------- Dry Run Report Not Available ----------------------");
            wr.flush();
        }
        if (getReportFilename() != null) {
            wr.close();
        }
    }

    /**
     * Right-aligns a number in eight characters by prefixing eight spaces and keeping the last
     * eight. Examples: 42 becomes six spaces then 42, and -1 becomes six spaces then -1. A number
     * of more than eight characters, such as 123456789, makes tmp longer than 16 and is returned
     * without padding.
     */
    private String formatLong(long lng) {
        String tmp = "        " + lng;
        if (tmp.length() > 16) {
            return "" + lng;
        } else {
            return tmp.substring(tmp.length() - 8);
        }
    }

    private void resetCryptoKey() {
        // TODO write functionality to reset crypto keys


        lgr.error("*** ERROR reset cypto key function is not yet implemented, please use a stand alone SQL script to reset crypto keys!");
    }


    private void realignIndexes() {
        try {
            PreparedStatement ssFindTypeEntry = _src.prepareStatement("SELECT r_object_id, s_index_attr, r_index_attr FROM " + getSourceTableName("dm_type_s") + " WHERE name = ?");
            PreparedStatement ssFindIndexes = _src.prepareStatement("SELECT r_object_id FROM " + getSourceTableName("dmi_index_s") + " WHERE index_type = ?");

            PreparedStatement tsUpdateIndexRef = _trg.prepareStatement("UPDATE " + getTargetTableName("dmi_index_s") + " SET index_type = ? WHERE r_object_id = ?");
            PreparedStatement tsUpdateType = _trg.prepareStatement("UPDATE " + getTargetTableName("dm_type_s") + " SET s_index_attr = ?, r_index_attr = ? WHERE r_object_id = ?");

            Statement tsFindTypes = _trg.createStatement();
            ResultSet trsTypes = tsFindTypes.executeQuery("SELECT name, r_object_id FROM " + getTargetTableName("dm_type_s"));
            while (trsTypes.next()) {
                String name = trsTypes.getString("name");
                String trgId = trsTypes.getString("r_object_id");

                lgr.info("Realigning indexes for: " + name);

                // map the name to the corresponding name in the source
                TableMapEntry te = _tableMap.getEntryForTargetTableName(name);

                if (te != null) {
                    name = te.getSourceTableName();
                    lgr.info(" (mapped to " + name + ")");
                }

                ssFindTypeEntry.setString(1, name);
                ResultSet srsTypeEntry = ssFindTypeEntry.executeQuery();
                if (srsTypeEntry.next()) {
                    String srcId = srsTypeEntry.getString("r_object_id");

                    String ssIndexAttr = srsTypeEntry.getString("s_index_attr");
                    String srIndexAttr = srsTypeEntry.getString("r_index_attr");

                    // get all indexes from source and set them to the target
                    ssFindIndexes.setString(1, srcId);
                    ResultSet srsIndexes = ssFindIndexes.executeQuery();
                    int indexes = 0;
                    while (srsIndexes.next()) {
                        String indexId = srsIndexes.getString("r_object_id");

                        // set the corresponding index reference in the target
                        tsUpdateIndexRef.setString(1, trgId);
                        tsUpdateIndexRef.setString(2, indexId);
                        indexes += tsUpdateIndexRef.executeUpdate();
                    }
                    srsIndexes.close();

                    // set the index attribues to the target
                    tsUpdateType.setString(1, ssIndexAttr);
                    tsUpdateType.setString(2, srIndexAttr);
                    tsUpdateType.setString(3, trgId);

                    int u = tsUpdateType.executeUpdate();
                    lgr.info(" indexes: " + indexes + " type updates: " + u);

                } else {
                    lgr.error(" ERROR Type not found in Source: " + name);
                }
            }
            trsTypes.close();
            tsFindTypes.close();
            ssFindTypeEntry.close();
            ssFindIndexes.close();
            tsUpdateIndexRef.close();
            tsUpdateType.close();

            if (!isDryRun()) {
                _trg.commit();
            }

        } catch (Exception exc) {
            lgr.error("Error realigning indexes: " + exc.getMessage(), exc);
        }
    }

    /**
     * Called only outside dry run and when truncate-audit is set, which validate() allows only
     * with exclude-audit, so these tables were not copied. The five tables are cleared in order
     * through one statement. An error stops the remaining ones, and the commit below is skipped.
     */
    private void truncateAudit() {
        try {
            Statement delStmt = _trg.createStatement();
            int d = delStmt.executeUpdate("TRUNCATE TABLE " + getTargetTableName("dm_audittrail_s"));
            lgr.info(d + " row(s) removed from DM_AUDITTRAIL_S");
            d = delStmt.executeUpdate("TRUNCATE TABLE " + getTargetTableName("dm_audittrail_acl_s"));
            lgr.info(d + " row(s) removed from DM_AUDITTRAIL_ACL_S");
            d = delStmt.executeUpdate("TRUNCATE TABLE " + getTargetTableName("dm_audittrail_acl_r"));
            lgr.info(d + " row(s) removed from DM_AUDITTRAIL_ACL_R");
            d = delStmt.executeUpdate("TRUNCATE TABLE " + getTargetTableName("dm_audittrail_group_s"));
            lgr.info(d + " row(s) removed from DM_AUDITTRAIL_GROUP_S");
            d = delStmt.executeUpdate("TRUNCATE TABLE " + getTargetTableName("dm_audittrail_group_r"));
            lgr.info(d + " row(s) removed from DM_AUDITTRAIL_GROUP_R");
            delStmt.close();

            if (!isDryRun()) {
                _trg.commit();
            }
        } catch (SQLException sqe) {
            lgr.error("Error trunacting audit: " + sqe.getMessage(), sqe);
        }
    }

    /**
     * Builds the one parameter object shared by every task from the current option values, with
     * the engine ID fixed at 1. The ignore-type list is passed only when an ignore list exists.
     * This object goes in as the map access, so executors read the table and i_type maps through
     * getTableMap and getITypeMap.
     */
    public CloneEngineParameters getEngineParameters() {
        CloneEngineParameters params = new CloneEngineParameters();
        params.setBatchesToCommit(getCommitLimit());
        params.setBatchLimit(getBatchLimit());
        params.setEngineID(1);

        // After run() has rewritten it, getSourcePrefix returns the quoted PostgreSQL form, and
        // that is the form the engines receive.
        params.setSourcePrefix(getSourcePrefix());
        params.setTargetPrefix(getTargetPrefix());

        params.setSourceJdbcConnection(getSourceJdbcConnection());
        params.setSourceJdbcDriver(getSourceJdbcDriver());
        params.setSourceJdbcPassword(getSourceJdbcPassword());
        params.setSourceJdbcUsername(getSourceJdbcUsername());

        params.setTargetJdbcConnection(getTargetJdbcConnection());
        params.setTargetJdbcDriver(getTargetJdbcDriver());
        params.setTargetJdbcPassword(getTargetJdbcPassword());
        params.setTargetJdbcUsername(getTargetJdbcUsername());

        params.setDefaultValues(defaultValues);
        params.setNoBatch(isNoBatch());

        if (hasIgnoreList()) {
            params.setIgnoreITypeList(ignoreITypeList);
        }

        params.setDryRun(isDryRun());

        params.setMapAccess(this);
        params.setStopFileName(getStopFileName());

        params.setSourcePostgresPrefix(getSourcePostgresSchema());
        params.setTargetPostgresPrefix(getTargetPostGresSchema());
        params.setFetchSize(_fetchSize);
        return params;
    }

    /**
     * Reads a stored map when a read file name is given. Otherwise it pairs each source aspect
     * whose i_attr_def matches dmi_% with the target aspect of the same object_name, stores both
     * i_attr_def values under the aspect name, and writes the map to the table-map file. A source
     * aspect with no target match is logged as fatal but does not stop the run.
     */
    private void createAspectTableMap() throws Exception {

        if (getReadTableMapFileName() != null) {
            _tableMap = new TableMap(getReadTableMapFileName());
        } else {

            _tableMap = new TableMap();
            Statement stmt = _src.createStatement();
            PreparedStatement stmt2 = _trg.prepareStatement("SELECT i_attr_def FROM " + getTargetTableName("dmc_aspect_type_sp") + " WHERE object_name = ?");
            // In LIKE, _ matches any single character, so this filter keeps values that start with
            // dmi followed by any character.
            ResultSet rs = stmt.executeQuery("SELECT object_name, i_attr_def FROM " + getSourceTableName("DMC_ASPECT_TYPE_SP") + " WHERE i_attr_def LIKE 'dmi_%'");
            while (rs.next()) {
                String thisAspectName = rs.getString("object_name");
                String thisSourceAspectTable = rs.getString("i_attr_def");

                stmt2.setString(1, thisAspectName);
                ResultSet rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                    String thisTargetAspectTable = rs2.getString("i_attr_def");
                    _tableMap.addEntry(thisAspectName, thisSourceAspectTable, thisTargetAspectTable);
                } else {
                    lgr.fatal("No match in target for aspect name: '" + thisAspectName + "'");
                }

                rs2.close();
            }
            rs.close();
            stmt2.close();

            stmt.close();
            // validate() guarantees that this name is set whenever no read file name was given,
            // which is the only case that reaches here.
            FileWriter fw = new FileWriter(_tableMapFileName);

            _tableMap.store(fw, "# Created " + new Date());

        }
    }

    /**
     * Renames aspect table names from source to target names in four target catalog tables, in two
     * passes. The first pass sets each source name to XXX plus the target name and commits; the
     * second strips the XXX. Example: with entries A→B and B→C, a direct rename would turn A into
     * B and then into C. Here pass one gives XXXB and XXXC, and pass two gives B and C.
     */
    private void updateAspectTableReferences() throws Exception {
        Iterator<TableMapEntry> itr = _tableMap.getEntries();
        Statement stmt = _trg.createStatement();

        int aspectTypeUpdates = 0;
        int ddRootTypeUpdates = 0;
        int ddCommonInfoUpdates = 0;
        int ddAggrDomainUpdates = 0;

        while (itr.hasNext()) {
            TableMapEntry en = itr.next();
            try {
                // Each update has its own try, so a failure on one catalog table is logged and the
                // other three are still updated for this entry.
                aspectTypeUpdates += stmt.executeUpdate("UPDATE " + getTargetTableName("dmc_aspect_type_s") + " SET i_attr_def = 'XXX" + en.getTargetTableName() + "' WHERE i_attr_def = '" + en.getSourceTableName() + "'");
            } catch (Exception e) {
                lgr.error("Adding XXX: Error updating target aspect table dmc_aspect_type_s.i_attr_def value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddRootTypeUpdates += stmt.executeUpdate("UPDATE " + getTargetTableName("dm_dd_root_types") + " SET type_name = 'XXX" + en.getTargetTableName() + "' WHERE type_name = '" + en.getSourceTableName() + "'");
            } catch (Exception e) {
                lgr.error("Adding XXX: Error updating target aspect table dm_dd_root_types_s.type_name value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddCommonInfoUpdates += stmt.executeUpdate("UPDATE " + getTargetTableName("dmi_dd_common_info_s") + " SET type_name = 'XXX" + en.getTargetTableName() + "' WHERE type_name = '" + en.getSourceTableName() + "'");
            } catch (Exception e) {
                lgr.error("Adding XXX: Error updating target aspect table dmi_dd_common_info_s.type_name value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddAggrDomainUpdates += stmt.executeUpdate("UPDATE " + getTargetTableName("dm_aggr_domain_s") + " SET type_name = 'XXX" + en.getTargetTableName() + "' WHERE type_name = '" + en.getSourceTableName() + "'");
            } catch (Exception e) {
                lgr.error("Adding XXX: Error updating target aspect table dm_aggr_domain_s.type_name for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

        }

        lgr.info("Aspect References Updated: aspectTypeUpdates=" + aspectTypeUpdates + "," + "ddRootTypeUpdates=" + ddRootTypeUpdates + "," + "ddCommonInfoUpdates=" + ddCommonInfoUpdates + "," + "ddAggrDomainUpdates=" + ddAggrDomainUpdates);

        if (!isDryRun()) {
            _trg.commit();
        }

        // need to reset the aspect name available in dm_xxx to not use the xxx

        int aspectTypeResets = 0;
        int ddRootTypeResets = 0;
        int ddCommonInfoResets = 0;
        int ddAggrDomainResets = 0;

        // The second pass walks the map again and matches only values that carry the XXX mark, so
        // values renamed in the first pass are the only ones affected.
        Iterator<TableMapEntry> itr2 = _tableMap.getEntries();
        while (itr2.hasNext()) {
            TableMapEntry en = itr2.next();
            try {
                aspectTypeResets += stmt.executeUpdate("UPDATE " + getTargetTableName("dmc_aspect_type_s") + " SET i_attr_def = '" + en.getTargetTableName() + "' WHERE i_attr_def = 'XXX" + en.getTargetTableName() + "'");
            } catch (Exception e) {
                lgr.error("Removing XXX: Error updating target aspect table dmc_aspect_type_s.i_attr_def value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddRootTypeResets += stmt.executeUpdate("UPDATE " + getTargetTableName("dm_dd_root_types") + " SET type_name = '" + en.getTargetTableName() + "' WHERE type_name = 'XXX" + en.getTargetTableName() + "'");
            } catch (Exception e) {
                lgr.error("Removing XXX: Error updating target aspect table dm_dd_root_types_s.type_name value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddCommonInfoResets += stmt.executeUpdate("UPDATE " + getTargetTableName("dmi_dd_common_info_s") + " SET type_name = '" + en.getTargetTableName() + "' WHERE type_name = 'XXX" + en.getTargetTableName() + "'");
            } catch (Exception e) {
                lgr.error("Removing XXX: Error updating target aspect table dmi_dd_common_info_s.type_name value for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }

            try {
                ddAggrDomainResets += stmt.executeUpdate("UPDATE " + getTargetTableName("dm_aggr_domain_s") + " SET type_name = '" + en.getTargetTableName() + "' WHERE type_name = 'XXX" + en.getTargetTableName() + "'");
            } catch (Exception e) {
                lgr.error("Removing XXX: Error updating target aspect table dm_aggr_domain_s.type_name for aspectName=" + en.getAspectName() + ", targetTableName=" + en.getTargetTableName() + " Message: " + e.getMessage());
                e.printStackTrace();
            }
        }

        lgr.info("Aspect References Reset: aspectTypeResets=" + aspectTypeResets + "," + "ddRootTypeResets=" + ddRootTypeResets + "," + "ddCommonInfoResets=" + ddCommonInfoResets + "," + "ddAggrDomainResets=" + ddAggrDomainResets);

        if (!isDryRun()) {
            _trg.commit();
        }
    }

    /**
     * Rebuilds the target's dmi_object_type rows for types, type infos and indexes. It reads the
     * i_type of dm_type, dmi_type_info and dmi_index in target and source, then deletes target
     * rows carrying the source values. It inserts one row per target dm_type_s r_object_id, one
     * per info value, and one per dmi_index_s row, each with the target i_type. If any of the six
     * lookups fails, it throws.
     */
    private long recreateObjectTypeEntries() throws Exception {

        // A target connection that fails a two-second validity check is replaced before use; the
        // source connection gets the same check further down.
        if (!_trg.isValid(2)) {
            _trg = connect(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());
        }
        Statement findIType = _trg.createStatement();
        String typeIType, typeInfoIType, indexIType;
        ResultSet rs1 = findIType.executeQuery("SELECT i_type FROM " + getTargetTableName("dm_type_s") + " WHERE name = 'dm_type'");
        if (rs1.next()) {
            typeIType = rs1.getString("i_type");
            lgr.info("Target i_type for dm_type: " + typeIType);
            rs1.close();

            ResultSet rs2 = findIType.executeQuery("SELECT i_type FROM " + getTargetTableName("dm_type_s") + " WHERE name = 'dmi_type_info'");
            if (rs2.next()) {
                typeInfoIType = rs2.getString("i_type");
                lgr.info("Target i_type for dm_type_info: " + typeInfoIType);
                rs2.close();

                ResultSet rs2a = findIType.executeQuery("SELECT i_type FROM " + getTargetTableName("dm_type_s") + " WHERE name = 'dmi_index'");
                if (rs2a.next()) {
                    indexIType = rs2a.getString("i_type");
                    lgr.info("Target i_type for dmi_index: " + indexIType);
                    rs2a.close();

                    findIType.close();


                    if (!_src.isValid(2)) {
                        _src = connect(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
                    }

                    Statement findSrcIType = _src.createStatement();
                    String typeITypeSrc, typeInfoITypeSrc, indexITypeSrc;
                    ResultSet rs3 = findSrcIType.executeQuery("SELECT i_type FROM " + getSourceTableName("dm_type_s") + " WHERE name = 'dm_type'");
                    if (rs3.next()) {
                        typeITypeSrc = rs3.getString("i_type");
                        lgr.info("Source i_type for dm_type: " + typeITypeSrc);
                        rs3.close();

                        ResultSet rs4 = findSrcIType.executeQuery("SELECT i_type FROM " + getSourceTableName("dm_type_s") + " WHERE name = 'dmi_type_info'");
                        if (rs4.next()) {
                            typeInfoITypeSrc = rs4.getString("i_type");
                            lgr.info("Source i_type for dm_type_info: " + typeInfoITypeSrc);
                            rs4.close();

                            ResultSet rs4a = findSrcIType.executeQuery("SELECT i_type FROM " + getSourceTableName("dm_type_s") + " WHERE name = 'dmi_index'");
                            if (rs4a.next()) {
                                indexITypeSrc = rs4a.getString("i_type");
                                lgr.info("Source i_type for dmi_index: " + indexITypeSrc);
                                rs4a.close();

                                findSrcIType.close();

                                Statement delEntries = _trg.createStatement();
                                // The deletes use the source i_type values, so they remove the
                                // rows that arrived with the copied dmi_object_type data.
                                int typeDeletes = delEntries.executeUpdate("DELETE FROM " + getTargetTableName("dmi_object_type") + " WHERE i_type = " + typeITypeSrc);
                                lgr.info(typeDeletes + " Entries deleted for dm_type");
                                int typeInfoDeletes = delEntries.executeUpdate("DELETE FROM " + getTargetTableName("dmi_object_type") + " WHERE i_type = " + typeInfoITypeSrc);
                                lgr.info(typeInfoDeletes + " Entries deleted for dmi_type_info");
                                int indexDeletes = delEntries.executeUpdate("DELETE FROM " + getTargetTableName("dmi_object_type") + " WHERE i_type = " + indexITypeSrc);
                                lgr.info(indexDeletes + " Entries deleted for dmi_index");

                                Statement selEntries = _trg.createStatement();
                                PreparedStatement insTypeEntry = _trg.prepareStatement("INSERT INTO " + getTargetTableName("dmi_object_type") + " (r_object_id, i_type, i_partition) VALUES (?, " + typeIType + ", 0)");
                                PreparedStatement insTypeInfoEntry = _trg.prepareStatement("INSERT INTO " + getTargetTableName("dmi_object_type") + " (r_object_id, i_type, i_partition) VALUES (?, " + typeInfoIType + ", 0)");

                                ResultSet types = selEntries.executeQuery("SELECT r_object_id, info FROM " + getTargetTableName("dm_type_s"));
                                int countType = 0;
                                int countTypeInfo = 0;
                                int countIndex = 0;
                                while (types.next()) {
                                    insTypeEntry.setString(1, types.getString("r_object_id"));
                                    countType += insTypeEntry.executeUpdate();
                                    insTypeInfoEntry.setString(1, types.getString("info"));
                                    countTypeInfo += insTypeInfoEntry.executeUpdate();
                                }
                                types.close();
                                insTypeEntry.close();
                                insTypeInfoEntry.close();

                                PreparedStatement insIndexEntry = _trg.prepareStatement("INSERT INTO " + getTargetTableName("dmi_object_type") + " (r_object_id, i_type, i_partition) VALUES (?, " + indexIType + ", 0)");
                                ResultSet indexes = selEntries.executeQuery("SELECT r_object_id FROM " + getTargetTableName("dmi_index_s"));

                                while (indexes.next()) {
                                    insIndexEntry.setString(1, indexes.getString("r_object_id"));
                                    countIndex += insIndexEntry.executeUpdate();
                                }
                                insIndexEntry.close();

                                selEntries.close();

                                lgr.info("Entries created: dm_type = " + countType + ", dmi_type_info = " + countTypeInfo + ", dmi_index = " + countIndex);

                                if (!isDryRun()) {
                                    _trg.commit();
                                }

                                // Example: 300 type rows, 300 info rows and 50 index rows inserted
                                // against 340 deleted gives 310. The report expects target minus
                                // source for dmi_object_type to equal this.
                                long diff = (countType + countTypeInfo + countIndex) - (typeDeletes + typeInfoDeletes + indexDeletes);
                                lgr.info("diff=" + diff);

                                return diff;
                            } else {
                                lgr.error("Could not locate i_type for type dmi_index in source");
                            }
                        } else {
                            lgr.error("Could not locate i_type for type dmi_type_info in source");
                        }
                    } else {
                        lgr.error("Could not locate i_type for type dm_type in source");
                    }
                } else {
                    lgr.error("Could not locate i_type for type dmi_index in target");
                }
            } else {
                lgr.error("Could not locate i_type for type dmi_type_info in target");
            }
        } else {
            lgr.error("Could not locate i_type for type dm_type in target");
        }

        throw new Exception("Error processing object type entries");
    }


    /**
     * For each source type not in the ignore list, looks up the target type by name, using the
     * mapped aspect table name when the map has one, and records both names, i_types and ids in
     * the i_type map. Any unmatched type makes the result false, but the scan continues so every
     * missing type is logged. A SQLException is only logged and does not change the result.
     */
    private boolean customTypesExist() {
        boolean ret = true;
        try {
            Statement srcStmt = _src.createStatement();
            PreparedStatement trgStmt = _trg.prepareStatement("SELECT r_object_id AS id, i_type AS i_type FROM " + getTargetTableName("dm_type_s") + " WHERE name = ?");

            ResultSet srcRS = srcStmt.executeQuery("SELECT r_object_id AS id, name AS name, i_type AS i_type FROM " + getSourceTableName("dm_type_s"));
            while (srcRS.next()) {
                String thisSrcID = srcRS.getString("id");
                String thisSrcName = srcRS.getString("name");
                int thisSrcIType = srcRS.getInt("i_type");

                String thisTrgName = thisSrcName;
                if (ignoreListContains(thisSrcName)) {
                    lgr.info(" Checking type: " + thisSrcName + " ...  type is in the ignore list, skipping");
                } else {
                    // check for aspect tables

                    TableMapEntry en = _tableMap.getEntryForSourceTableName(thisSrcName);

                    if (en != null) {
                        thisTrgName = en.getTargetTableName();
                        lgr.info(" Maps to type: " + thisTrgName + " in the target (Aspect: " + en.getAspectName() + ") ... ");
                    }

                    trgStmt.setString(1, thisTrgName);
                    ResultSet trgRS = trgStmt.executeQuery();

                    if (trgRS.next()) {
                        lgr.info(" Checking type: " + thisSrcName + " ... OK");
                        String thisTrgID = trgRS.getString("id");
                        int thisTrgIType = trgRS.getInt("i_type");

                        getITypeMap().addEntry(thisSrcName, thisTrgName, "" + thisSrcIType, "" + thisTrgIType, thisSrcID, thisTrgID);

                    } else {
                        lgr.error(" Checking type: " + thisSrcName + " ... Type not present in target!");
                        ret = false;
                    }
                    trgRS.close();
                }
            }
            srcRS.close();
            trgStmt.close();
            srcStmt.close();

        } catch (SQLException sqle) {
            lgr.error("Error checking types: " + sqle.getMessage(), sqle);
        }
        return ret;
    }

    /**
     * Inserts one dmi_vstamp_s row whose id keeps the first eight characters of the current
     * highest id and ends with a fixed eight-character suffix. The report then expects the target
     * table to have one row more than the source. If the table is empty, the maximum comes back
     * null, and substring throws into the logged error.
     */
    private void createVStampEntry() {
        try {
            Statement stmt = _trg.createStatement();

            // get the highest value from the ID column

            ResultSet getIDColl = stmt.executeQuery("SELECT MAX(r_object_id) AS maxid FROM " + getTargetTableName("dmi_vstamp_s"));
            String newID;

            if (getIDColl.next()) {
                String maxID = getIDColl.getString("maxid");
                newID = maxID.substring(0, 8) + "7f000001"; // keep the first 8 characters of the highest ID and append 7f000001

                int updCount = stmt.executeUpdate("INSERT " + getTargetTableName("dmi_vstamp_s") +
                        " (r_object_id, i_application, i_stamp, i_vstamp) VALUES('" +
                        newID + "', 'sqlserversysobj', '0', '70')");

                if (updCount != 1) {
                    lgr.error("Error inserting new ID into the vstamp table. ID=" + newID);
                } else {
                    lgr.info("Inserted SQL server flag in vstamp table");
                }
                stmt.close();

                if (!isDryRun()) {
                    _trg.commit();
                }
            } else {
                lgr.error("Cannot retrieve ID from dmi_vstamp_s table");
            }
        } catch (Exception e) {
            lgr.error("Error inserting vstamp entry: " + e.getMessage(), e);
        }
    }

    /**
     * Sets views_valid to 0 on every target dm_type_s row, committing outside dry run.
     */
    private void invalidateViews() {
        try {
            Statement stmt = _trg.createStatement();
            int iCount = stmt.executeUpdate("UPDATE " + getTargetTableName("dm_type_s") + " SET views_valid = 0");
            lgr.info("Invalidated " + iCount + " views");
            stmt.close();
            if (!isDryRun()) {
                _trg.commit();
            }
        } catch (Exception e) {
            lgr.error("Error invalidating views: " + e.getMessage(), e);
        }
    }

    /**
     * Appends -old to the object_name of every dmc_dar object in the target's dm_sysobject_s.
     * Example: a DAR named core becomes core-old. Only the string concatenation operator differs
     * by database.
     */
    private void renameDarObjects() {
        try {
            Statement stmt = _trg.createStatement();

            if (isTargetPostgre() || isTargetOracle()) {
                // in postgres and oracle we can use || to concatenate strings

                int iCount = stmt.executeUpdate("UPDATE " + getTargetTableName("dm_sysobject_s") + " SET object_name = object_name || '-old' WHERE r_object_type = 'dmc_dar'");
                lgr.info("Renamed " + iCount + " objects");
            } else {
                // for MSSQL we have to use +
                int iCount = stmt.executeUpdate("UPDATE " + getTargetTableName("dm_sysobject_s") + " SET object_name = object_name + '-old' WHERE r_object_type = 'dmc_dar'");
                lgr.info("Renamed " + iCount + " objects");
            }
            stmt.close();
            if (!isDryRun()) {
                _trg.commit();
            }
        } catch (Exception e) {
            lgr.error("Error renaming DAR objects: " + e.getMessage(), e);
        }
    }

    /**
     * Writes source type_override values back into the target's dmi_type_info_s. For each target
     * type that has an info row, the source name, mapped back through the table map for aspect
     * types, is used to read the source i_type, for logging only, and the source override. A
     * missing or null override is replaced by a fixed default, and the target row is updated only
     * when its value differs.
     */
    private void patchITypeValues() {
        try {
            Statement stmt1 = _trg.createStatement();

            // statement to update the override in the target
            PreparedStatement updOverride = _trg.prepareStatement("UPDATE " + getTargetTableName("dmi_type_info_s") + " SET type_override = ? WHERE r_type_name = ?");

            // statement to get the corresponding i_types from source
            PreparedStatement findIType = _src.prepareStatement("SELECT i_type FROM " + getSourceTableName("DM_TYPE_S") + " WHERE name = ?");
            // statement to get the override from source

            PreparedStatement findOverride = _src.prepareStatement("SELECT type_override FROM " + getSourceTableName("DMI_TYPE_INFO_S") + " WHERE r_type_name = ?");

            // get all i_types for said type in target
            ResultSet allITypes = stmt1.executeQuery("SELECT t.name, t.i_type, i.type_override FROM " + getTargetTableName("dm_type_s") + " t, " + getTargetTableName("dmi_type_info_s") + " i WHERE t.name = i.r_type_name");

            while (allITypes.next()) {

                String thisIType = allITypes.getString("i_type");
                String thisName = allITypes.getString("name");
                TableMapEntry en = _tableMap.getEntryForTargetTableName(thisName);
                String thisSourceName = thisName;

                String thisOverride = allITypes.getString("type_override");

                StringBuffer loginfo = new StringBuffer("Name: " + thisName + ", New i_type: " + thisIType + " , New override: " + thisOverride);

                if (en != null) {
                    thisSourceName = en.getSourceTableName();
                    loginfo.append(" (Source Type Name: " + thisSourceName + ")");
                }

                findIType.setString(1, thisSourceName);
                boolean bFoundIType = false;

                ResultSet oldITypeRS = findIType.executeQuery();
                if (oldITypeRS.next()) {
                    bFoundIType = true;
                    String oldIType = oldITypeRS.getString("i_type");
                    loginfo.append(" Old i_type: " + oldIType);

                    if (thisIType.equals(oldIType)) {
                        loginfo.append(" (i_type unchanged)");
                    } else {
                        loginfo.append(" (i_type modified during cloning)");
                    }
                } else {
                    loginfo.append(" ###### Old i_type not found ######");
                }

                oldITypeRS.close();

                findOverride.setString(1, thisSourceName);
                ResultSet oldOverrideRS = findOverride.executeQuery();

                String oldOvr;

                if (oldOverrideRS.next()) {
                    // found a corresponding entry in source - patch it back
                    oldOvr = oldOverrideRS.getString("type_override");
                    if (oldOvr == null) {
                        oldOvr = "0000000000000000";
                    }
                    loginfo.append(" Old override: " + oldOvr);
                } else {
                    loginfo.append(" ###### Old override not found ######");

                    oldOvr = "0000000000000000"; // need default if null

                    // The warning appears only when the type is missing from the source's
                    // dm_type_s as well; a missing override alone just gets the default.
                    if (!bFoundIType) {
                        lgr.warn("!!! Type '" + thisName + "'found but no correspdoning override in source - override will be set to '0000000000000000', DAR file must be reinstalled !!!");
                    }
                }

                if (oldOvr.equals(thisOverride)) {
                    loginfo.append(" (override unchanged)");
                } else {
                    loginfo.append(" (updating override)");

                    updOverride.setString(1, oldOvr);
                    updOverride.setString(2, thisName);
                    updOverride.execute();
                }

                lgr.info(loginfo.toString());

                oldOverrideRS.close();
            }

            // In dry run, a DB2 target is rolled back here. Other databases keep these updates
            // pending until run()'s final rollback.
            if (!isDryRun()) {
                _trg.commit();
            } else {
                if (isTargetDB2()) {
                    _trg.rollback();

                }
                lgr.info("DryRun! All changes rolled back");
            }

            findIType.close();

        } catch (Exception e) {
            lgr.error("Error patching i types: " + e.getMessage(), e);
        }
    }

    /**
     * Resets alias_set_id on every target dm_user_s row and clears restricted_folder_ids on every
     * dm_user_r row. There is no commit here; outside dry run, the commit at the end of
     * fixSDTypeIDs, the next step, makes these updates permanent.
     */
    private void fixUserIssues() {
        try {
            Statement stmt1 = _trg.createStatement();

            stmt1.execute("UPDATE " + getTargetTableName("dm_user_s") + " SET alias_set_id = '0000000000000000'");
            stmt1.execute("UPDATE " + getTargetTableName("dm_user_r") + " SET restricted_folder_ids = NULL");
            stmt1.close();

        } catch (Exception e) {
            lgr.error("Error fixing dm_user issues: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the driver class by name and opens a connection with auto-commit turned off, so every
     * write made through it stays pending until an explicit commit. A missing driver class or a
     * failed login is thrown to the caller.
     */
    public Connection connect(String driver, String connStr, String user, String password) throws Exception {
        // dynamically load the driver
        Class.forName(driver);

        // get the database connection
        Connection conn = DriverManager.getConnection(connStr, user, password);
        conn.setAutoCommit(false);

        return conn;
    }

    /**
     * Gets the list of tables to clone from the source database.
     *
     * @return Returns an ArrayList containing table names.
     * @throws Exception
     */
    private ArrayList<String> getTables() throws Exception {
        // Unlike performValidation, names are kept in the case the catalog returns them in.
        // getShortSourceTableName and getMappedTargetTableName adjust the case later.
        ArrayList<String> tablelist = new ArrayList<String>();

        if (hasCopyList()) {
            // if we have a copy list, then use this
            for (String tableName : getCopyList()) {
                tablelist.add(tableName);
            }
        } else {
            String types[] = {"TABLE"};
            ResultSet rsTables;
            // Same per-database choice of catalog and schema as performValidation. On SQL Server
            // the catalog comes from cleanSourcePrefix.
            if (isSourceSQLServer()) {
                rsTables = _dmd.getTables(cleanSourcePrefix(), "dbo", null, types);
            } else if (isSourcePostgre()) {
                rsTables = _dmd.getTables(null, getSourcePostgresSchema(), null, types);
            } else if (isSourceDB2()) {
                rsTables = _dmd.getTables(null, getSourcePostgresSchema(), null, types);
            } else {
                rsTables = _dmd.getTables(null, getSourceJdbcUsername().toUpperCase(), null, types);
            }
            while (rsTables.next()) {
                String tableName = rsTables.getString(3);

                // The type tables are excluded before the ignore list is consulted, so listing
                // them there has no effect.
                if (tableName.toLowerCase().startsWith("dm_type") || tableName.toLowerCase().startsWith("dmi_type_info") || tableName.toLowerCase().startsWith("dmi_index")) {
                    // skip dm_type*, dmi_type_info* and dmi_index* tables
                } else {
                    if (ignoreListContains(tableName)) {
                        lgr.info(tableName + " is in the ignore list, skipping");
                    } else {

                        // Audit selection matches any name starting with dm_audittr, in any case.
                        // Audit-only keeps only those tables, and exclude-audit drops them.
                        if (_bAuditOnly) {
                            if (tableName.toLowerCase().startsWith("dm_audittr")) {
                                tablelist.add(tableName);
                            }
                        } else {
                            if (_bExcludeAudit) {
                                if (!tableName.toLowerCase().startsWith("dm_audittr")) {
                                    tablelist.add(tableName);
                                }
                            } else {
                                tablelist.add(tableName);
                            }
                        }
                    }
                }
            }

            rsTables.close();
        }

        return tablelist;
    }


    /**
     * Turns the prefix into a catalog name for SQL Server metadata calls. Examples: repo.dbo.
     * becomes repo, repo. becomes repo, and repo stays repo.
     */
    private String cleanTargetPrefix() {
        if (_targetPrefix.endsWith(".dbo.")) {
            return _targetPrefix.substring(0, _targetPrefix.length() - 5);
        } else if (_targetPrefix.endsWith(".")) {
            return _targetPrefix.substring(0, _targetPrefix.length() - 1);
        } else {
            return _targetPrefix;
        }
    }

    /**
     * Same rule as cleanTargetPrefix, applied to the source prefix.
     */
    private String cleanSourcePrefix() {
        if (_sourcePrefix.endsWith(".dbo.")) {
            return _sourcePrefix.substring(0, _sourcePrefix.length() - 5);
        } else if (_sourcePrefix.endsWith(".")) {
            return _sourcePrefix.substring(0, _sourcePrefix.length() - 1);
        } else {
            return _sourcePrefix;
        }
    }

    public int getFetchSize() {
        return _fetchSize;
    }

    /**
     * The value is passed to the engines through getEngineParameters as the fetch size for source
     * queries.
     */
    public void setFetchSize(int fetchSizeValue) {
        this._fetchSize=fetchSizeValue;
    }


    /**
     * Expects a two-character suffix such as _s or _r. The name without it is looked up as a
     * source aspect table, and the mapped name keeps the same suffix. The result is upper case
     * either way: with map dmi_a → dmi_b, dmi_a_s gives DMI_B_S, and dm_user_s gives DM_USER_S. A
     * name shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private String getMappedTargetTableName(String tableName) {
        String sourceTypeName = tableName.substring(0, tableName.length() - 2);
        TableMapEntry en = _tableMap.getEntryForSourceTableName(sourceTypeName);

        String targetTableName;

        if (en == null) {
            targetTableName = tableName.toUpperCase();
        } else {
            targetTableName = (en.getTargetTableName() + tableName.substring(tableName.length() - 2)).toUpperCase();
            lgr.info("Target Table Name " + targetTableName + " mapped to Source Table Name " + tableName);
        }


        return targetTableName;
    }


    public String getTargetPrefix() {
        return _targetPrefix;
    }

    public void setTargetPrefix(String tp) {
        _targetPrefix = tp;
    }

    public String getSourcePrefix() {
        return _sourcePrefix;
    }

    public void setSourcePrefix(String sp) {
        _sourcePrefix = sp;
    }

    public String getSourceJdbcDriver() {
        return _sourceJdbcDriver;
    }

    public void setSourceJdbcDriver(String _sourceJdbcDriver) {
        this._sourceJdbcDriver = _sourceJdbcDriver;
    }

    public String getSourceJdbcConnection() {
        return _sourceJdbcConnection;
    }

    public void setSourceJdbcConnection(String _sourceJdbcConnection) {
        this._sourceJdbcConnection = _sourceJdbcConnection;
    }

    public String getSourceJdbcUsername() {
        return _sourceJdbcUsername;
    }

    // decrypts password fields
    public String decryptPassword(String pass) {
        return EncryptionUtils.decryptPassword(pass);
    }

    public void setSourceJdbcUsername(String _sourceJdbcUsername) {
        this._sourceJdbcUsername = _sourceJdbcUsername;
    }

    public String getSourceJdbcPassword() {
        return _sourceJdbcPassword;
    }

    public void setSourceJdbcPassword(String _sourceJdbcPassword) {
        // The value is stored decrypted, so the getter, the engine parameters and toString see the
        // decrypted password.
        this._sourceJdbcPassword = decryptPassword(_sourceJdbcPassword);
    }

    public String getTargetJdbcDriver() {
        return _targetJdbcDriver;
    }

    public void setTargetJdbcDriver(String _targetJdbcDriver) {
        this._targetJdbcDriver = _targetJdbcDriver;
    }

    public String getTargetJdbcConnection() {
        return _targetJdbcConnection;
    }

    public void setTargetJdbcConnection(String _targetJdbcConnection) {
        this._targetJdbcConnection = _targetJdbcConnection;
    }

    /**
     * The database kind comes from the JDBC URL prefix, compared case-insensitively; for example
     * jdbc:oracle:thin:... is Oracle. Any URL that matches none of the tests falls into the else
     * branches, which use the upper-cased user name as schema. These tests throw
     * NullPointerException if the connection string is not set.
     */
    public boolean isSourceSQLServer() {
        return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
    }

    public boolean isSourceOracle() {
        return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
    }

    public boolean isSourcePostgre() {
        return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
    }

    public boolean isTargetSQLServer() {
        return _targetJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver");
    }

    public boolean isTargetOracle() {
        return _targetJdbcConnection.toLowerCase().startsWith("jdbc:oracle");
    }

    public boolean isSourceDB2() {
        return _sourceJdbcConnection.toLowerCase().startsWith("jdbc:db2");
    }

    public boolean isTargetDB2() {
        return _targetJdbcConnection.toLowerCase().startsWith("jdbc:db2");
    }

    public boolean isTargetPostgre() {
        return _targetJdbcConnection.toLowerCase().startsWith("jdbc:postgresql");
    }

    /**
     * Prefix plus name, upper case for Oracle and lower case otherwise. Example: prefix repo.dbo.
     * with DM_TYPE_S gives repo.dbo.dm_type_s.
     */
    public String getTargetTableName(String name) {
        if (isTargetOracle()) {
            return _targetPrefix + name.toUpperCase();
        } else {
            return _targetPrefix + name.toLowerCase();
        }
    }

    /**
     * Oracle and DB2 sources get upper-case names, and every other source lower case. The prefix
     * may be the quoted PostgreSQL schema set in run().
     */
    public String getSourceTableName(String name) {
        if (isSourceOracle() || isSourceDB2()) {
            return _sourcePrefix + name.toUpperCase();
        } else if (isSourcePostgre()) {
            return _sourcePrefix + name.toLowerCase();
        } else {
            return _sourcePrefix + name.toLowerCase();
        }
    }

    /**
     * Names without a prefix, handed to the executors. Oracle and DB2 targets get upper case and
     * others lower case.
     */
    public String getShortTargetTableName(String name) {
        if (isTargetOracle() || isTargetDB2()) {
            return name.toUpperCase();
        } else {
            return name.toLowerCase();

        }
    }

    /**
     * SQL Server names are kept exactly as the catalog or the copy list gave them.
     */
    public String getShortSourceTableName(String name) {
        if (isSourceOracle() || isSourceDB2()) {
            return name.toUpperCase();
        } else if (isSourceSQLServer()) {
            return name;
        } else {
            return name.toLowerCase();
        }
    }


    public String getTargetJdbcUsername() {
        return _targetJdbcUsername;
    }

    public void setTargetJdbcUsername(String _targetJdbcUsername) {
        this._targetJdbcUsername = _targetJdbcUsername;
    }

    public String getTargetJdbcPassword() {
        return _targetJdbcPassword;
    }

    public void setTargetJdbcPassword(String _targetJdbcPassword) {
        this._targetJdbcPassword = decryptPassword(_targetJdbcPassword);
    }

    public String getTableMapFileName() {
        return _tableMapFileName;
    }

    public void setTableMapFileName(String _tableMapFileName) {
        this._tableMapFileName = _tableMapFileName;
    }

    public String getReadTableMapFileName() {
        return _readTableMapFileName;
    }

    public void setReadTableMapFileName(String readTableMapFileName) {
        _readTableMapFileName = readTableMapFileName;
    }

    public boolean isCreateVStamp() {
        return _bCreateVStamp;
    }

    public void setCreateVStamp(boolean bCreateVStamp) {
        _bCreateVStamp = bCreateVStamp;
    }

    public boolean isTruncateDmiObject() {
        return _bTruncateDmiObject;
    }

    public void setTruncateDmiObject(boolean bTruncateDmiObject) {
        _bTruncateDmiObject = bTruncateDmiObject;
    }

    public boolean isInvalidateViews() {
        return _bInvalidateViews;
    }

    public void setInvalidateViews(boolean bInvalidateViews) {
        _bInvalidateViews = bInvalidateViews;
    }

    public boolean isRenameDarObjects() {
        return _bRenameDarObjects;
    }

    public void setRenameDarObjects(boolean bRenameDarObjects) {
        _bRenameDarObjects = bRenameDarObjects;
    }

    public boolean isExcludeAudit() {
        return _bExcludeAudit;
    }

    public void setExcludeAudit(boolean bExcludeAudit) {
        _bExcludeAudit = bExcludeAudit;
    }

    public boolean isAuditOnly() {
        return _bAuditOnly;
    }

    public boolean isTruncateAudit() {
        return _bTruncateAudit;
    }

    public void setTruncateAudit(boolean _bTruncateAudit) {
        this._bTruncateAudit = _bTruncateAudit;
    }

    public void setAuditOnly(boolean bAuditOnly) {
        _bAuditOnly = bAuditOnly;
    }

    public boolean isForceClone() {
        return _bForceClone;
    }

    public void setForceClone(boolean bForceClone) {
        _bForceClone = bForceClone;
    }

    public boolean isTestOnly() {
        return _bTestOnly;
    }

    public void setTestOnly(boolean bTestOnly) {
        _bTestOnly = bTestOnly;
    }

    public int getBatchLimit() {
        return _batchLimit;
    }

    public void setBatchLimit(int _batchLimit) {
        this._batchLimit = _batchLimit;
    }

    public int getCommitLimit() {
        return _batchesToCommit;
    }

    public void setCommitLimit(int _batchesToCommit) {
        this._batchesToCommit = _batchesToCommit;
    }

    public int getThreadCount() {
        return _threadCount;
    }

    public void setThreadCount(int _threadCount) {
        this._threadCount = _threadCount;
    }

    public String getAuditWhereClause() {
        return _auditWhereClause;
    }

    /**
     * A value containing WHERE anywhere, in any case, is kept as it is; otherwise it is wrapped in
     * a subquery on dm_audittrail_s. Example: event_name='x' becomes WHERE r_object_id IN (SELECT
     * r_object_id FROM dm_audittrail_s WHERE event_name='x'). A condition such as somewhere_flag=1
     * also contains WHERE and is therefore kept unwrapped.
     */
    public void setAuditWhereClause(String _auditWhereClause) {
        if (_auditWhereClause.toUpperCase().indexOf("WHERE") > -1) {
            // looks like a normal where clause
            this._auditWhereClause = _auditWhereClause;
        } else {
            // looks like we need to complete the where clause
            this._auditWhereClause = "WHERE r_object_id IN (SELECT r_object_id FROM dm_audittrail_s WHERE " + _auditWhereClause + ")";
        }

    }


    /**
     * Getter for property _bIndexOnly.
     * @return Value of property _bIndexOnly.
     */
    public boolean isIndexOnly() {
        return this._bIndexOnly;
    }

    /**
     * Setter for property _bIndexOnly.
     * @param _bIndexOnly New value of property _bIndexOnly.
     */
    public void setIndexOnly(boolean _bIndexOnly) {
        this._bIndexOnly = _bIndexOnly;
    }

    /**
     * Getter for property _bSkipIndexes.
     * @return Value of property _bSkipIndexes.
     */
    public boolean isSkipIndexes() {
        return this._bSkipIndexes;
    }

    /**
     * Setter for property _bSkipIndexes.
     * @param _bSkipIndexes New value of property _bSkipIndexes.
     */
    public void setSkipIndexes(boolean _bSkipIndexes) {
        this._bSkipIndexes = _bSkipIndexes;
    }

    /**
     * Getter for property _bResetCryptoKey.
     * @return Value of property _bResetCryptoKey.
     */
    public boolean isResetCryptoKey() {
        return this._bResetCryptoKey;
    }

    /**
     * Setter for property _bResetCryptoKey.
     * @param _bResetCryptoKey New value of property _bResetCryptoKey.
     */
    public void setResetCryptoKey(boolean _bResetCryptoKey) {
        this._bResetCryptoKey = _bResetCryptoKey;
    }

    /**
     * Getter for property _bNoBatch.
     * @return Value of property _bNoBatch.
     */
    public boolean isNoBatch() {
        return this._bNoBatch;
    }

    /**
     * Setter for property _bNoBatch.
     * @param bNoBatch New value of property _bNoBatch.
     */
    public void setNoBatch(boolean bNoBatch) {
        this._bNoBatch = bNoBatch;
    }


    /**
     * A file: prefix reads the list from the named file. Any other value is split on commas, for
     * example dm_a_s,dmi_*. A read error is logged as fatal and leaves the previous list in place.
     */
    public void setIgnoreList(String list) {
        if (list.startsWith("file:")) {
            try {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                ignoreList = new String[values.size()];
                for (int x = 0; x < values.size(); x++) {
                    ignoreList[x] = values.get(x);
                }
            } catch (Exception e) {
                lgr.fatal("Error reading ignore list from file: " + list.substring(5), e);
            }
        } else {
            setIgnoreList(list.split(","));
        }
    }

    /**
     * ignoreITypeList gets one null slot per entry. getEngineParameters passes it to the engines
     * whenever an ignore list exists.
     */
    public void setIgnoreList(String[] list) {
        ignoreList = list;
        ignoreITypeList = new String[list.length];
    }

    public String[] getIgnoreList() {
        return ignoreList;
    }

    public boolean hasIgnoreList() {
        return ignoreList != null;
    }

    /**
     * An entry matches if it equals the item, ignoring case. An entry containing * matches any
     * item that starts with the text before the first *, also ignoring case, and the rest of the
     * entry is ignored. Examples: dmi_0* matches DMI_0AB_S, and a*b matches anything starting with
     * a.
     */
    public boolean ignoreListContains(String item) {
        if (ignoreList != null) {
            for (String thisItem : ignoreList) {

                if (item.equalsIgnoreCase(thisItem)) {
                    return true;
                } else {
                    int i = thisItem.indexOf("*");
                    if (i > -1) {
                        // wildcard: match on the part before the first *
                        if (item.toUpperCase().startsWith(thisItem.substring(0, i).toUpperCase())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Parsed like the ignore list: a file: prefix reads from a file, anything else is split on
     * commas. A read error leaves the previous list, which starts out empty.
     */
    public void setSegmentList(String list) {
        if (list.startsWith("file:")) {
            try {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                segmentList = new String[values.size()];
                for (int x = 0; x < values.size(); x++) {
                    segmentList[x] = values.get(x);
                }
            } catch (Exception e) {
                lgr.fatal("Error reading segment list from file: " + list.substring(5), e);
            }
        } else {
            setSegmentList(list.split(","));
        }
    }

    public void setSegmentList(String[] list) {
        segmentList = list;
        ignoreITypeList = new String[list.length];
    }

    public String[] getSegmentList() {
        return segmentList;
    }

    public boolean hasSegmentList() {
        return segmentList != null;
    }

    /**
     * An exact match ignoring case, with no wildcards, so each segmented table must be listed by
     * its full name.
     */
    public boolean segmentListContains(String item) {
        if (segmentList != null) {
            for (String thisItem : segmentList) {

                if (thisItem.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Replaces the defaults with a new Properties object and loads the file into it. A load error
     * is only logged; the field is never null after this call.
     */
    public void setDefaultList(String fileName) {
        defaultValues = new Properties();
        try {
            PropertyUtility.loadFrom(defaultValues, fileName);
        } catch (Exception exc) {
            lgr.error("Error reading default values list: '" + fileName + "': " + exc.getMessage(), exc);
        }
    }

    public boolean hasDefaultList() {
        return defaultValues != null;
    }

    /**
     * A copy list replaces the catalog scan in getTables and performValidation. It is parsed like
     * the ignore list, with a file: prefix or comma separation.
     */
    public void setCopyList(String list) {
        if (list.startsWith("file:")) {
            try {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                copyList = new String[values.size()];
                for (int x = 0; x < values.size(); x++) {
                    copyList[x] = values.get(x);
                }

            } catch (Exception e) {
                lgr.fatal("Error reading copy list from file: " + list.substring(5), e);
            }
        } else {
            setCopyList(list.split(","));
        }
    }

    public void setCopyList(String[] list) {
        copyList = list;
    }

    public String[] getCopyList() {
        return copyList;
    }

    public boolean hasCopyList() {
        return copyList != null;
    }

    /**
     * An exact match ignoring case, with no wildcard support, unlike ignoreListContains.
     */
    public boolean copyListContains(String item) {
        if (copyList != null) {
            for (String thisItem : copyList) {
                if (thisItem.equalsIgnoreCase(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getReportFilename() {
        return reportFilename;
    }

    public void setReportFilename(String reportFilename) {
        this.reportFilename = reportFilename;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isBasicValidation() {
        return basicValidation;
    }

    public void setBasicValidation(boolean basicValidation) {
        this.basicValidation = basicValidation;
    }

    /**
     * Executors read the map through this IMapAccess method. It returns null until run() has
     * built, read or emptied the map.
     */
    @Override
    public TableMap getTableMap() {
        return _tableMap;
    }

    @Override
    public ITypeMap getITypeMap() {
        return _itypeMap;
    }

    public boolean isPostProcessing() {
        return _isPostProcessing;
    }

    public void setPostProcessing(boolean _isPostProcessing) {
        this._isPostProcessing = _isPostProcessing;
    }

    public String getStopFileName() {
        return _stopFileName;
    }

    public void setStopFileName(String stopFileName) {
        this._stopFileName = stopFileName;
    }

    public boolean isSkipPostProcessing() {
        return _skipPostProcessing;
    }

    public void setSkipPostProcessing(boolean skipPostProcessing) {
        this._skipPostProcessing = skipPostProcessing;
    }

    public String getSourcePostgresSchema() {
        return _sourcePostgresSchema;
    }

    public String getTargetPostGresSchema() {
        return _targetPostGresSchema;
    }

    public void setSourcePostgresSchema(String _sourcePostgresSchema) {
        this._sourcePostgresSchema = _sourcePostgresSchema;
    }

    public void setTargetPostGresSchema(String _targetPostGresSchema) {
        this._targetPostGresSchema = _targetPostGresSchema;
    }



    /**
     * Builds the multi-line option summary that run() logs at start-up. Passwords appear in clear
     * text only when the show.password system property equals TRUE, ignoring case.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("\nTarget JDBC Info:");
        sb.append("\n +--- Driver Name: " + getTargetJdbcDriver());
        sb.append("\n +--- Connection String: " + getTargetJdbcConnection());
        sb.append("\n +--- Username: " + getTargetJdbcUsername());

        // passwords are only shown in clear text if the show.password system property is TRUE
        String debugFlag = System.getProperty(SHOW_PASSWORD);
        if("TRUE".equalsIgnoreCase(debugFlag))
            sb.append("\n +--- Password: " + getTargetJdbcPassword());
        else
            sb.append("\n +--- Password: *****");

        sb.append("\n +--- Table Prefix: " + getTargetPrefix());
        sb.append("\n");

        sb.append("\nSource JDBC Info:");
        sb.append("\n +--- Driver Name: " + getSourceJdbcDriver());
        sb.append("\n +--- Connection String: " + getSourceJdbcConnection());
        sb.append("\n +--- Username: " + getSourceJdbcUsername());

        if("TRUE".equalsIgnoreCase(debugFlag))
            sb.append("\n +--- Password: " + getSourceJdbcPassword());
        else
            sb.append("\n +--- Password: *****");

        sb.append("\n +--- Table Prefix: " + getSourcePrefix());
        sb.append("\n");

        sb.append("\nTable options:");

        sb.append("\n +--- Copy List: " + Arrays.toString(getCopyList()));
        sb.append("\n +--- Ignore List: " + Arrays.toString(getIgnoreList()));
        sb.append("\n +--- Segment List: " + Arrays.toString(getSegmentList()));

        sb.append("\n +--- Table Map Filename: " + getTableMapFileName());
        sb.append("\n +--- Read Table Map Filename: " + getReadTableMapFileName());
        sb.append("\n");

        sb.append("\nAudit options:");

        sb.append("\n +--- Exclude Audit: " + isExcludeAudit());
        sb.append("\n +--- Audit Only: " + isAuditOnly());
        sb.append("\n +--- Truncate Audit: " + isTruncateAudit());
        sb.append("\n +--- Audit Where Clause: " + getAuditWhereClause());
        sb.append("\n");

        sb.append("\nProcess options:");
        sb.append("\n +--- Test Only: " + isTestOnly());
        sb.append("\n +--- Force Clone: " + isForceClone());
        sb.append("\n +--- Dry Run: " + isDryRun());
        sb.append("\n +--- No Batch: " + isNoBatch());

        sb.append("\n +--- Thread Count: " + getThreadCount());
        sb.append("\n +--- Batch Limit: " + getBatchLimit());
        sb.append("\n +--- Commit Limit: " + getCommitLimit());
        sb.append("\n +--- Post Processing: " + isPostProcessing());
        sb.append("\n");

        sb.append("\nOther options:");
        sb.append("\n +--- Invalidate Views: " + isInvalidateViews());
        sb.append("\n +--- Create vstamp Entry: " + isCreateVStamp());
        sb.append("\n +--- Rename DAR objects: " + isRenameDarObjects());

        return sb.toString();
    }





}
