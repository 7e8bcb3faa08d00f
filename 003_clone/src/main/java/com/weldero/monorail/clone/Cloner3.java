/*
 * Copies the tables of one relational database into another over JDBC, with options taken from
 * command-line arguments or a Properties set and stored in fields through the setters. main parses
 * the arguments, then run validates them, opens source and target shims through ShimFactory,
 * optionally compares the two schemas in performValidation, builds the table list and queues
 * CloneExecutor3 tasks on a fixed thread pool backed by a CloneEnginePool3. A table gets one task,
 * or one per segment if it is in the segment list. Once the pool drains, doPostProcessing opens
 * fresh shims, applies target-side changes and writes a row-count report through
 * createSummaryReport. The _src and _trg shims are shared by these steps and are closed and
 * reopened between them, and the object itself is the IMapAccess handed to the engines through
 * CloneEngineParameters3.
 */
package com.weldero.monorail.clone;

import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.clone.db.shim.ColumnDef;
import com.weldero.monorail.clone.db.shim.IDatabaseShim;
import com.weldero.monorail.clone.db.shim.IndexDef;
import com.weldero.monorail.clone.db.shim.SchemaDef;
import com.weldero.monorail.clone.db.shim.ShimFactory;
import com.weldero.monorail.clone.db.shim.TableDef;
import com.weldero.monorail.clone.db.v3.CloneEngine3;
import com.weldero.monorail.clone.db.v3.CloneEngineParameters3;
import com.weldero.monorail.clone.db.v3.CloneEnginePool3;
import com.weldero.monorail.clone.db.v3.CloneExecutor3;
import com.weldero.monorail.clone.utils.IMapAccess;
import com.weldero.monorail.clone.utils.ITypeMap;
import com.weldero.monorail.clone.utils.TableMap;
import com.weldero.monorail.clone.utils.TableMapEntry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Holds every run option as a mutable field. The no-argument constructor leaves all options at
 * their field defaults, so a caller using it must fill the mandatory connection and prefix values
 * through the setters before calling run, or validate will stop the run.
 */
public class Cloner3 implements IMapAccess
{

    /**
     * Main-thread shims for the source and target. run creates them, closes them after queuing the
     * clone tasks, and doPostProcessing replaces them with new instances for the post-processing
     * steps and the summary report.
     */
    IDatabaseShim _src;
    IDatabaseShim _trg;
    
    String _prefix;
    String _targetPrefix;
    /**
     * Holds the source prefix as configured until run rewrites it, for a jdbc:postgresql source
     * with a non-empty prefix, to a double-quoted name followed by a dot; every later
     * getSourcePrefix call returns that quoted form.
     */
    String _sourcePrefix;
    String _sourceJdbcDriver;
    String _sourceJdbcConnection;
    String _sourceJdbcUsername;
    String _sourceJdbcPassword;
    String _targetJdbcDriver;
    String _targetJdbcConnection;
    String _targetJdbcUsername;
    String _targetJdbcPassword;
    String _targetTablePrefix;
    String _tableMapFileName;
    String _readTableMapFileName;
    String _stopFileName;
    String _sourcePostgresSchema;
    String _targetPostGresSchema;
    /**
     * Rows per batch and batches per commit, copied into CloneEngineParameters3 by
     * getEngineParameters; -bl and -cl or the batch-limit and commit-limit keys replace these
     * defaults.
     */
    int _batchLimit = 10000;
    int _batchesToCommit = 100;
    
    /**
     * Assigned a new, empty TableMap in run and exposed to the engines through getTableMap, so it
     * stays null until run reaches that assignment.
     */
    TableMap _tableMap;
    /**
     * Created once per Cloner3 instance and shared with the engines through getITypeMap, not
     * rebuilt on each run.
     */
    ITypeMap _itypeMap = new ITypeMap();

    boolean _bTestOnly = false;
    boolean _bForceClone = false;
    boolean _bTruncateDmiObject = false;
    boolean _bExcludeAudit = false;
    boolean _bTruncateAudit = false;
    boolean _bAuditOnly = false;
    boolean _bIndexOnly = false;
    boolean _bNoBatch = false;
    boolean _bSkipIndexes = false;
    boolean _bResetCryptoKey = false;
    /**
     * Starts empty, so audit-only segmented tasks build their clause from the segment alone; any
     * value stored through setAuditWhereClause contains WHERE, because a bare condition is wrapped
     * in a WHERE subquery there.
     */
    String _auditWhereClause = "";
    private boolean dryRun = false;
    /**
     * On by default; -ibv or ignore-basic-validation=true turn off the schema comparison that run
     * performs before copying.
     */
    private boolean basicValidation=true;
    private boolean _isPostProcessing = false;
    private boolean _skipPostProcessing = false;
    private boolean _autoCreateTables = false;
    private boolean _autoPurgeTables = false;
    
    private boolean _schemaCheckOnly = false;
    
    /**
     * Size of the fixed thread pool created in run, and so the largest number of clone tasks that
     * execute at the same time.
     */
    int _threadCount = 10;
    long _objectTypeDiff;
    /**
     * Null means no table is ignored; entries match case-insensitively and may end in a wildcard,
     * as implemented in ignoreListContains.
     */
    String[] ignoreList = null;
    /**
     * Array of null elements sized to the list given to setIgnoreList(String[]), passed to the
     * engines only when an ignore list exists.
     */
    String[] ignoreITypeList = null;
    /**
     * Null means the source metadata decides which tables are cloned; when set, getTables and
     * performValidation use exactly these names instead.
     */
    String[] copyList;
    /**
     * Tables cloned as sixteen parallel tasks split on the last character of r_object_id; the
     * empty default makes segmentListContains false for every table.
     */
    String[] segmentList = new String[0];
    /**
     * Column override values loaded by setDefaultList and handed to the engines as their default
     * values.
     */
    Properties defaultValues = new Properties();
    public static final String _version = "16.4.5";
    String reportFilename = null;
    
    public static final String DM_POLICY_FIX_FLAG = "DM_POLICY_FIX";
    public static final String TASK_NAME_FIX_FLAG = "TASK_NAME_FIX";
    
    /**
     * Name of the system property that points at a properties file of default options, applied
     * before the command-line arguments are read.
     */
    public static final String DEFAULT_OPTIONS = "options.default";
    
    /**
     * System property which, when set to TRUE in any case, makes toString print both JDBC
     * passwords instead of asterisks.
     */
    private static final String SHOW_PASSWORD = "show.password";
    /**
     * System property naming a file to which performValidation dumps the target schema before any
     * missing table is auto-created.
     */
    private static final String DUMP_SCHEMA_OVERRIDES = "dump.target.schema";
    
    Logger lgr = Logger.getLogger(getClass());
    
    public Cloner3()
    {
    }

    public Cloner3(String[] args)
    {
        // An unknown or malformed argument ends the process inside this call with status 1, before
        // any connection is opened.
        parseParameters(args);
    }

    public Cloner3(Properties props)
    {
        // The Properties values replace the JDBC and prefix fields outright, setting them to null
        // when a key is absent.
        parseParameters(props);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        // Construction parses the arguments; with -h parsing returns early and run still executes,
        // so it reports missing mandatory values unless they came from the defaults file.
        Cloner3 mig = new Cloner3(args);
        try
        {
            // run catches and logs its own exceptions, so this handler only sees failures raised
            // outside run's try block.
            mig.run();
        } catch (Exception exc)
        {
            exc.printStackTrace();
        }

    }

    /**
     * Defaults from the file named by the options.default system property are applied first, so
     * command-line options override them. Options that take a value consume the next argument. A
     * missing value, a non-numeric count or an unknown option prints an error and the usage text
     * and ends the process with status 1. -h prints usage and ignores the rest.
     */
    public void parseParameters(String[] args)
    {

        // The defaults file is applied through the Properties overload before the loop, so any
        // option repeated on the command line wins; a non-numeric count in that file throws out of
        // this method because this call sits outside the try block.
        String propsFile = System.getProperty(DEFAULT_OPTIONS);
        if (propsFile != null)
        {
            // The loaded properties pass through the same setters as command-line values, so the
            // file uses the long option names without dashes as keys.
            Properties defaults = PropertyUtility.readFromFile(propsFile);
            parseParameters(defaults);
        }

        try
        {
            // Each value-taking option advances ix past its argument with ++ix, so the next
            // iteration starts at the following option; a value-taking option given last runs past
            // the array and lands in the catch below.
            for (int ix = 0; ix < args.length; ix++)
            {
                if (args[ix].equals("-sd") || args[ix].equals("--source-driver"))
                {
                    setSourceJdbcDriver(args[++ix]);
                } else if (args[ix].equals("-sc") || args[ix].equals("--source-connection"))
                {
                    setSourceJdbcConnection(args[++ix]);
                } else if (args[ix].equals("-su") || args[ix].equals("--source-user"))
                {
                    setSourceJdbcUsername(args[++ix]);
                } else if (args[ix].equals("-sp") || args[ix].equals("--source-password"))
                {
                    setSourceJdbcPassword(args[++ix]);
                } else if (args[ix].equals("-td") || args[ix].equals("--target-driver"))
                {
                    setTargetJdbcDriver(args[++ix]);
                } else if (args[ix].equals("-tc") || args[ix].equals("--target-connection"))
                {
                    setTargetJdbcConnection(args[++ix]);
                } else if (args[ix].equals("-tu") || args[ix].equals("--target-user"))
                {
                    setTargetJdbcUsername(args[++ix]);
                } else if (args[ix].equals("-tp") || args[ix].equals("--target-password"))
                {
                    setTargetJdbcPassword(args[++ix]);
                } else if (args[ix].equals("-ttp") || args[ix].equals("--target-table-prefix"))
                {
                    setTargetPrefix(args[++ix]);
                } else if (args[ix].equals("-stp") || args[ix].equals("--source-table-prefix"))
                {
                    setSourcePrefix(args[++ix]);
                } else if (args[ix].equals("-xa") || args[ix].equals("--exclude-audit"))
                {
                    setExcludeAudit(true);
                } else if (args[ix].equals("-ao") || args[ix].equals("--audit-only"))
                {
                    setAuditOnly(true);
                } else if (args[ix].equals("-ta") || args[ix].equals("--truncate-audit"))
                {
                    setTruncateAudit(true);
                } else if (args[ix].equals("-aw") || args[ix].equals("--audit-where-clause"))
                {
                    // The setter wraps a bare condition in a subquery on dm_audittrail_s unless
                    // the text already contains WHERE.
                    setAuditWhereClause(args[++ix]);
                } else if (args[ix].equals("-fc") || args[ix].equals("--force-clone"))
                {
                    setForceClone(true);
                } else if (args[ix].equals("-to") || args[ix].equals("--test-only"))
                {
                    setTestOnly(true);
                } else if (args[ix].equals("-sco") || args[ix].equals("--schema-check-only"))
                {
                    setSchemaCheckOnly(true);
                } else if (args[ix].equals("-tdo") || args[ix].equals("--truncate-dmi-object"))
                {
                    setTruncateDmiObject(true);
                } else if (args[ix].equals("-io") || args[ix].equals("--index-only"))
                {
                    setIndexOnly(true);
                } else if (args[ix].equals("-nb") || args[ix].equals("--no-batch"))
                {
                    setNoBatch(true);
                } else if (args[ix].equals("-si") || args[ix].equals("--skip-indexes"))
                {
                    setSkipIndexes(true);
                } else if (args[ix].equals("-tm") || args[ix].equals("--table-map"))
                {
                    setTableMapFileName(args[++ix]);
                } else if (args[ix].equals("-rtm") || args[ix].equals("--read-table-map"))
                {
                    setReadTableMapFileName(args[++ix]);
                } else if (args[ix].equals("-ig") || args[ix].equals("--ignore-list"))
                {
                    // A value starting with file: is read as a list file; any other value is split
                    // on commas.
                    setIgnoreList(args[++ix]);
                } else if (args[ix].equals("-co") || args[ix].equals("--copy-list"))
                {
                    setCopyList(args[++ix]);
                } else if (args[ix].equals("-de") || args[ix].equals("--default-list"))
                {
                    setDefaultList(args[++ix]);
                } else if (args[ix].equals("-bl") || args[ix].equals("--batch-limit"))
                {
                    setBatchLimit(Integer.parseInt(args[++ix]));
                } else if (args[ix].equals("-cl") || args[ix].equals("--commit-limit"))
                {
                    setCommitLimit(Integer.parseInt(args[++ix]));
                } else if (args[ix].equals("-th") || args[ix].equals("--thread-count"))
                {
                    setThreadCount(Integer.parseInt(args[++ix]));
                } else if (args[ix].equals("-rck") || args[ix].equals("--reset-crypto-key"))
                {
                    setResetCryptoKey(true);
                } else if (args[ix].equals("-rf") || args[ix].equals("--report-file"))
                {
                    setReportFilename(args[++ix]);
                } else if (args[ix].equals("-sf") || args[ix].equals("--stop-file"))
                {
                    setStopFileName(args[++ix]);
                } else if (args[ix].equals("-st") || args[ix].equals("--segment-tables"))
                {
                    // Each table named here is cloned as sixteen segmented tasks instead of one.
                    setSegmentList(args[++ix]);
                } else if (args[ix].equals("-dr") || args[ix].equals("--dry-run"))
                {
                    setDryRun(true);
                } else if (args[ix].equals("-ibv") || args[ix].equals("--ignore-basic-validation"))
                {
                    // This option switches the validation off, hence the false argument.
                    setBasicValidation(false);
                } else if (args[ix].equals("-pp") || args[ix].equals("--post-processing"))
                {
                    setPostProcessing(true);
                } else if (args[ix].equals("-spp") || args[ix].equals("--skip-post-processing"))
                {
                    setSkipPostProcessing(true);
                } else if (args[ix].equals("-sds") || args[ix].equals("--source-db-schema"))
                {
                    setSourcePostgresSchema(args[++ix]);
                } else if (args[ix].equals("-tds") || args[ix].equals("--target-db-schema"))
                {
                    setTargetPostGresSchema(args[++ix]);
                } else if (args[ix].equals("-h") || args[ix].equals("--help"))
                {
                    printUsage();
                    // Returns without raising, so the process keeps going: main still calls run,
                    // which then validates whatever was set before -h.
                    return;
                }else if (args[ix].equals("-att") || args[ix].equals("--auto-create-tables"))
                {
                    setAutoCreateTables(true);
                }
                else if (args[ix].equals("-apt") || args[ix].equals("--auto-purge-tables"))
                {
                    setAutoPurgeTables(true);
                }
                else
                {
                    // Thrown into the catch below, which treats an unknown option the same way as
                    // a missing or non-numeric value.
                    throw new Exception("Invalid parameter: " + args[ix]);
                }
            }
        } catch (Exception exc)
        {
            System.err.println("ERROR: Invalid parameters: " + exc.getMessage());
            printUsage();
            System.exit(1);
            return;
        }


    }

    /**
     * Keys are the long option names without their leading dashes. The ten connection and prefix
     * keys are copied unconditionally, so an absent key sets that field to null, while every other
     * option changes only when its key is present. The auto-create, auto-purge, schema-check-only
     * and database-schema options have no key here and can be set only from the command line or
     * through their setters.
     */
    public void parseParameters(Properties props)
    {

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

        // Boolean.parseBoolean yields true only for the text true in any case, so any other value,
        // including a misspelling, means false.
        if (props.containsKey("exclude-audit"))
        {
            setExcludeAudit(Boolean.parseBoolean(props.getProperty("exclude-audit")));
        }
        if (props.containsKey("audit-only"))
        {
            setAuditOnly(Boolean.parseBoolean(props.getProperty("audit-only")));
        }
        if (props.containsKey("truncate-audit"))
        {
            setTruncateAudit(Boolean.parseBoolean(props.getProperty("truncate-audit")));
        }
        if (props.containsKey("audit-where-clause"))
        {
            setAuditWhereClause(props.getProperty("audit-where-clause"));
        }
        if (props.containsKey("force-clone"))
        {
            setForceClone(Boolean.parseBoolean(props.getProperty("force-clone")));
        }
        if (props.containsKey("test-only"))
        {
            setTestOnly(Boolean.parseBoolean(props.getProperty("test-only")));
        }
        if (props.containsKey("truncate-dmi-object"))
        {
            setTruncateDmiObject(Boolean.parseBoolean(props.getProperty("truncate-dmi-object")));
        }
        if (props.containsKey("index-only"))
        {
            setIndexOnly(Boolean.parseBoolean(props.getProperty("index-only")));
        }
        if (props.containsKey("no-batch"))
        {
            setNoBatch(Boolean.parseBoolean(props.getProperty("no-batch")));
        }
        if (props.containsKey("skip-indexes"))
        {
            setSkipIndexes(Boolean.parseBoolean(props.getProperty("skip-indexes")));
        }
        if (props.containsKey("table-map"))
        {
            setTableMapFileName(props.getProperty("table-map"));
        }
        if (props.containsKey("read-table-map"))
        {
            setReadTableMapFileName(props.getProperty("read-table-map"));
        }
        if (props.containsKey("ignore-list"))
        {
            setIgnoreList(props.getProperty("ignore-list"));
        }
        if (props.containsKey("copy-list"))
        {
            setCopyList(props.getProperty("copy-list"));
        }
        if (props.containsKey("default-list"))
        {
            setDefaultList(props.getProperty("default-list"));
        }
        if (props.containsKey("batch-limit"))
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and this
            // method does not catch it.
            setBatchLimit(Integer.parseInt(props.getProperty("batch-limit")));
        }
        if (props.containsKey("commit-limit"))
        {
            setCommitLimit(Integer.parseInt(props.getProperty("commit-limit")));
        }
        if (props.containsKey("thread-count"))
        {
            setThreadCount(Integer.parseInt(props.getProperty("thread-count")));
        }
        if (props.containsKey("reset-crypto-key"))
        {
            setResetCryptoKey(Boolean.parseBoolean(props.getProperty("reset-crypto-key")));
        }
        if (props.containsKey("report-file"))
        {
            setReportFilename(props.getProperty("report-file"));
        }
        if (props.containsKey("segment-tables"))
        {
            setSegmentList(props.getProperty("segment-tables"));
        }
        if (props.containsKey("dry-run"))
        {
            setDryRun(Boolean.parseBoolean(props.getProperty("dry-run")));
        }
        if (props.containsKey("ignore-basic-validation"))
        {
            // The key names the opposite of the field, so its parsed value is negated:
            // ignore-basic-validation=true stores false.
            setBasicValidation(!Boolean.parseBoolean(props.getProperty("ignore-basic-validation")));
        }
        if (props.containsKey("post-processing"))
        {
            setPostProcessing(Boolean.parseBoolean(props.getProperty("post-processing")));
        }
        if (props.containsKey("stop-file"))
        {
            setStopFileName(props.getProperty("stop-file"));
        }
        if (props.containsKey("skip-post-processing"))
        {
            setSkipPostProcessing(Boolean.parseBoolean(props.getProperty("skip-post-processing")));
        }
    }

    /**
     * Writes the option summary to standard error; it is called on -h, on a parse error and when
     * validate fails.
     */
    private void printUsage()
    {
        System.err.println("Cloner Parameters (version: " + Cloner3._version + ")");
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
        System.err.println("-ta (--truncate-audit)                        [OPTIONAL]  : Truncate dm_audittrail* tables – valid only if the --exclude-audit option is used");
        System.err.println("-aw (--audit-where-clause) <clause>           [OPTIONAL]  : Where clause applied to migration of dm_audit* tables");

        System.err.println("-fc (--force-clone)                           [OPTIONAL]  : Continue cloning even in case of errors");
        System.err.println("-to (--test-only)                             [OPTIONAL]  : Run DB connection and basic clone tests ONLY");
        System.err.println("-sco (--schema-check-only)                    [OPTIONAL]  : Run DB connection and schema comparison ONLY");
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
     * Checks every mandatory value and option combination, printing one line per problem to
     * standard error instead of stopping at the first, and returns false if any check failed. Only
     * null counts as missing, so an empty string passes these checks.
     */
    public boolean validate()
    {
        boolean ret = true;

        if (getTargetJdbcDriver() == null)
        {
            System.err.println("Target JDBC driver name must be provided!");
            ret = false;
        }
        if (getTargetJdbcConnection() == null)
        {
            System.err.println("Target JDBC connection string must be provided!");
            ret = false;
        }
        if (getTargetJdbcUsername() == null)
        {
            System.err.println("Target JDBC username must be provided!");
            ret = false;
        }
        if (getTargetJdbcPassword() == null)
        {
            System.err.println("Target JDBC password must be provided!");
            ret = false;
        }
        if (getSourceJdbcDriver() == null)
        {
            System.err.println("Source JDBC driver name must be provided!");
            ret = false;
        }
        if (getSourceJdbcConnection() == null)
        {
            System.err.println("Source JDBC connection string must be provided!");
            ret = false;
        }
        if (getSourceJdbcUsername() == null)
        {
            System.err.println("Source JDBC username must be provided!");
            ret = false;
        }
        if (getSourceJdbcPassword() == null)
        {
            System.err.println("Source JDBC password must be provided!");
            ret = false;
        }

        if (getTargetPrefix() == null)
        {
            System.err.println("Target prefix must be provided!");
            ret = false;
        }
        
        if (getSourcePrefix() == null)
        {
            System.err.println("Source prefix must be provided!");
            ret = false;
        }

        //validate the various options
        if (isAuditOnly() && isExcludeAudit())
        {
            // Audit-only and exclude-audit select disjoint table sets in getTables, so requesting
            // both is refused.
            System.err.println("Only one of --audit-only and --exclude-audit can be specified!");
            ret= false;
        }
        // Truncating the audit trail in doPostProcessing is allowed only when the audit tables are
        // not being cloned into the target.
        if (isTruncateAudit() && !isExcludeAudit())
        {
            System.err.println("--truncate-audit is only valid if --exclude-audit is set!");
            ret= false;
        }
        // Both index flags are refused outright, so setting either one makes run print usage and
        // return before connecting.
        if (isIndexOnly() || isSkipIndexes())
        {
            System.err.println("--skip-indexes and --index-only options are DISCONTINUED!");
            ret= false;
        }

        return ret;
    }

    /**
     * Runs the clone as a fixed sequence: validate, connect, optional schema validation, then
     * either post-processing alone, a test listing, or the threaded copy followed by
     * post-processing, and finally dry-run rollback, closing and timing. Every exception inside is
     * caught and logged, so the method does not throw.
     */
    public void run()
    {

        // Nothing is connected yet, so returning here leaves no resources to release.
        if (!validate())
        {
            printUsage();
            return;
        }

        try
        {

            long overallStart = System.currentTimeMillis();

            
            lgr.info("----------------------------------------------------");
            lgr.info("Cloner Version: " + _version);
            lgr.info("Run Parameters:");
            // toString masks both passwords unless the show.password system property is TRUE.
            lgr.info(toString());
            lgr.info("----------------------------------------------------");

            // When both flags are set only the schema-check banner is logged, and
            // schema-check-only also keeps the table loop below from running.
            if (isSchemaCheckOnly())
            {
                lgr.info("##### SCHEMA CHECK ONLY #####");
            }
            else if (isTestOnly())
            {
                lgr.info("##### TEST ONLY #####");
            }

            // The dry-run flag is passed to the shims and engines, and the target is rolled back
            // near the end of this method.
            if (isDryRun())
            {
                printDryRunBanner(true);
            }

            // Both shims are built before the source prefix is rewritten below, so they receive
            // the prefix exactly as configured.
            _src = ShimFactory.getInstance(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword(), getSourcePrefix());
            _trg = ShimFactory.getInstance(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword(), getTargetPrefix());

            _targetPrefix = getTargetPrefix();
            _sourcePrefix = getSourcePrefix();

            // fix for postgres db with schema
            if(isSourcePostgre() && !_sourcePrefix.equalsIgnoreCase(""))
            {
                _sourcePrefix = "\"" + getSourcePrefix() + "\".";
            }

            lgr.info("Source DB Prefix: " + getSourcePrefix());
            lgr.info("Target DB Prefix: " + getTargetPrefix());
            if(isSourcePostgre())
                lgr.info("Source Postgres Schema: " + getSourcePostgresSchema());
            if(isTargetPostgre())
                lgr.info("Target Postgres Schema: " + getTargetPostGresSchema());

            
            // Each SchemaDef wraps one side's shim and prefix; performValidation and the task
            // submissions look table definitions up in them by name.
            SchemaDef srcSchemaDef = new SchemaDef("SOURCE", _src, getSourcePrefix());
            SchemaDef trgSchemaDef = new SchemaDef("TARGET", _trg, getTargetPrefix());
            
            _tableMap = new TableMap();

            // A failed validation stops the copy unless force-clone is set; skipping validation
            // leaves this true.
            boolean bContinue = true;
            if(isBasicValidation())
            {
            	lgr.info("**** Performing basic validation *****");
            	if(!performValidation(srcSchemaDef, trgSchemaDef))
            	{
            		lgr.fatal("Basic validation failed");
            		bContinue = isForceClone();
            	}
            	else
            	{
            		lgr.info("**** Basic validation successful ****");
            	}            	
            }
            else
            {
            	lgr.warn("Basic validation is ignored");
            }
            
            // Post-processing-only mode ignores bContinue, so it runs even after a failed
            // validation and even with schema-check-only set.
            if(_isPostProcessing)
            {
            	// Passing null makes doPostProcessing build the table list from the still-open
            	// source shim before reconnecting.
            	doPostProcessing(null);
            }
            else
            {
	            // Schema-check-only ends the work after validation; no table data is read or
	            // written.
	            if (bContinue && !isSchemaCheckOnly())
	            {
	                ArrayList<String> tableList = getTables();            	
	
	                // Test mode lists the chosen tables and the columns of one fixed source table,
	                // then closes the shims without copying anything or post-processing.
	                if (isTestOnly())
	                {
	                    lgr.info("TEST: Table Count " + tableList.size());
	                    for (String thisTable : tableList)
	                    {
	                        lgr.info("TEST: Table: " + thisTable);
	                    }
	                    ResultSet srcCols = _src.getColumns("dm_sysobject_s");
	                    lgr.info("TEST: Columns for dm_sysobject_s/DM_SYSOBJECT_S:");
	                    while (srcCols.next())
	                    {
	                        lgr.info("TEST: Column: " + srcCols.getString(4));
	                    }
	                    srcCols.close();
	
	                    lgr.info("Disconnecting main DB connections...");
	                    // Close failures are ignored here; run closes both shims once more before
	                    // returning, where a source failure is ignored and a target failure is
	                    // logged.
	                    try{_src.close();}catch(Exception e){}
	                    try{_trg.close();}catch(Exception e){}
	                    
	                } else
	                {
	
	                    lgr.info("**** Migrating Tables ****");
	
	                    // newFixedThreadPool queues tasks without a limit, so every table is
	                    // submitted straight away and at most _threadCount tasks run at once.
	                    ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(_threadCount);
	                    lgr.info("Maximum Thread Pool Size" + threadPool.getMaximumPoolSize());
	                    // One parameter object is built here and shared by the engine pool and
	                    // every task in this run.
	                    CloneEngineParameters3 params = getEngineParameters();
	                    
	                    // Writes the CSV header for the STATS logger before any task is queued.
	                    Logger.getLogger("STATS").info("Time (ms),Table Name,Insert Count,Row Count,Skipped,Duplicate");
	
	                    //create the engine pool
	                    CloneEnginePool3 enginePool = new CloneEnginePool3(params);
	                    
	                    Properties duplicateFields = null;
	                    // The DUPLICATE_FIELDS system property names a properties file mapping
	                    // lower-case table names to a field name; a table found there has that
	                    // field passed to its task and is not truncated here before its segments
	                    // run.
	                    String duplsFile = System.getProperty("DUPLICATE_FIELDS");
	                    if(duplsFile != null)
	                    {
	                    	lgr.info("Reading duplicate fields defintitions from: " + duplsFile);
	                    	duplicateFields = PropertyUtility.readFromFile(duplsFile);
	                    }
	                    
	                    Properties clauses = null;
	                    // CUSTOM_WHERE_CLAUSES names a properties file whose keys are table names,
	                    // spelled as the table list spells them, and whose values are conditions
	                    // without the WHERE keyword.
	                    String clausesFile = System.getProperty("CUSTOM_WHERE_CLAUSES");
	                    if(clausesFile != null)
	                    {
	                    	lgr.info("Reading custom where clause defintitions from: " + clausesFile);
	                    	clauses = PropertyUtility.readFromFile(clausesFile);
	                    }
	                    else
	                    {
	                    	// An empty set lets the loop call containsKey without a null check.
	                    	clauses = new Properties();
	                    }
	                    
	                    // Tasks are submitted in table-list order but finish in any order, because
	                    // the pool runs them concurrently.
	                    for (String tableName : tableList)
	                    {
	                        lgr.info(tableName);
	
	                        if (lgr.isDebugEnabled())
	                        {
	                            lgr.debug("sourceTableName=" + tableName);
	                        }
	                        
	                        String duplicateField = null;
	                        if(duplicateFields != null)
	                        {
	                        	// Looked up by the lower-cased table name, so keys in that file
	                        	// must be lower case to match.
	                        	duplicateField = duplicateFields.getProperty(tableName.toLowerCase());
	                        }
	
	                        // Audit-only mode ignores the custom where clauses and the truncation
	                        // rules below; only the audit where clause applies, and only to
	                        // segmented tables.
	                        if (isAuditOnly())
	                        {
	
	                            // A segmented audit table is queued as one task per pattern from
	                            // getSegmentListForTable, without truncating its target table
	                            // first.
	                            if (segmentListContains(tableName))
	                            {
	                                for (String segment : getSegmentListForTable(tableName))
	                                {
	                                    String auditSegmentWhereClause = null;
	                                    // With no audit clause each segment stands alone, so
	                                    // segment %a gives WHERE r_object_id LIKE '%a'.
	                                    if(getAuditWhereClause() == null || getAuditWhereClause().isEmpty())
	                                    {
	                                        auditSegmentWhereClause = "WHERE r_object_id LIKE '" + segment + "'";
	                                    }
	                                    else
	                                    {
	                                        // The stored audit clause already contains WHERE, so
	                                        // the segment is appended with AND; a stored WHERE a =
	                                        // 1 and segment %a give WHERE a = 1 AND r_object_id
	                                        // LIKE '%a'.
	                                        auditSegmentWhereClause = getAuditWhereClause() + " AND r_object_id LIKE '" + segment + "'";
	                                    }
	                                    lgr.info("Submitting segmented audit task, where clause: " + auditSegmentWhereClause);
	                                    // Segmented tasks pass true as the last flag, while the
	                                    // unsegmented submissions pass false; both table
	                                    // definitions come from the SchemaDef caches under the
	                                    // same name.
	                                    threadPool.execute(new CloneExecutor3(this, enginePool, params, srcSchemaDef.getTableDef(tableName), trgSchemaDef.getTableDef(tableName), auditSegmentWhereClause, duplicateField, false, false, true));
	                                }
	                            } else
	                            {
	                                // An unsegmented audit table gets an empty clause and a single
	                                // task.
	                                threadPool.execute(new CloneExecutor3(this, enginePool, params, srcSchemaDef.getTableDef(tableName), trgSchemaDef.getTableDef(tableName), "", duplicateField, false, false, false));
	                            }
	
	                        } else
	                        {
	                        	//check if there is a customSQL clause for this table
	                        	String customWhereClause = null;
	                        	// Properties.containsKey compares exactly, so a key that differs
	                        	// from the table name only in case is not found.
	                        	if(clauses.containsKey(tableName))
	                        	{
	                        		// Example: a stored value of a = 1 produces WHERE a = 1.
	                        		customWhereClause = "WHERE " + clauses.getProperty(tableName);
	                        	}
	                        	
	                            if (segmentListContains(tableName))
	                            {
	                                boolean bFirstSeg = true;
	                                boolean bMigrateTable = true;
	                                // The table is truncated once here, before any of its segments
	                                // is queued, because all sixteen tasks write into the same
	                                // target table. Truncation is skipped in dry run and whenever
	                                // a duplicate field or custom clause is set, in which case
	                                // rows already in the target are not deleted here.
	                                if(!isDryRun() && duplicateField == null  && customWhereClause == null)
	                                {
	                                    // A false result from the shim leaves bMigrateTable false,
	                                    // so none of this table's segments is queued.
	                                    bMigrateTable = _trg.truncateTable(tableName, isDryRun());                                    
	                                }
	                                if (bMigrateTable)
	                                {
	                                    for (String segment : getSegmentListForTable(tableName))
	                                    {
	                                        //prepare segment where clause
	                                        String segmentWhereClause = null;
	                                        // Without a custom clause the segment is the whole
	                                        // filter; with one, a = 1 and segment %3 give WHERE a
	                                        // = 1 AND r_object_id LIKE '%3'.
	                                        if(customWhereClause == null)
	                                        {
	                                        	segmentWhereClause = "WHERE r_object_id LIKE '" + segment + "'";
	                                        }
	                                        else
	                                        {
	                                        	segmentWhereClause = customWhereClause + " AND r_object_id LIKE '" + segment + "'";
	                                        }
	                                        
	                                        lgr.info("Submitting segmented task, where clause: " + segmentWhereClause);
	                                        threadPool.execute(new CloneExecutor3(this, enginePool, params, srcSchemaDef.getTableDef(tableName), trgSchemaDef.getTableDef(tableName), segmentWhereClause, duplicateField, false, false,true));
	                                        bFirstSeg = false;
	                                    }
	                                }
	
	                            } else
	                            {
	                                // A single task per table; its ninth argument is true under
	                                // the same condition that truncates segmented tables above,
	                                // that is no duplicate field and no custom clause, and false
	                                // otherwise.
	                                threadPool.execute(new CloneExecutor3(this, enginePool, params, srcSchemaDef.getTableDef(tableName), trgSchemaDef.getTableDef(tableName), customWhereClause == null ? "" : customWhereClause, duplicateField, false, duplicateField == null && customWhereClause == null,false));
	                            }
	                        }
	                    }
	
	                    // shutdown refuses new submissions but lets every queued task run to
	                    // completion.
	                    threadPool.shutdown();
	                    
	                    lgr.info("Disconnecting main DB connections...");
	                    // doPostProcessing opens new shims, so the main ones can be closed while
	                    // the tasks are still running.
	                    try{_src.close();}catch(Exception e){}
	                    try{_trg.close();}catch(Exception e){}
	                    
	                    // awaitTermination returns false after each 60-second wait while tasks
	                    // remain, so progress and each engine's status are logged once a minute
	                    // until the pool is empty.
	                    while (!threadPool.awaitTermination(60, TimeUnit.SECONDS))
	                    {
	
	                        lgr.info("Thread Pool Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount());
	
	                        printThreadStatusDetail(enginePool);
	                    }
	                   
	                    lgr.info("Thread Pool Final Status: Active threads:" + threadPool.getActiveCount() + " Tasks in queue:" + threadPool.getQueue().size() + " Completed tasks: " + threadPool.getCompletedTaskCount() + " Total tasks submitted: " + threadPool.getTaskCount());
	                    
	                    //do post clone processing on target db
	                    if (!isSkipPostProcessing())
	                    {
	                        // Post-processing starts only after every clone task has ended,
	                        // because the wait loop above returns only once the pool has
	                        // terminated.
	                        lgr.info("------------------- Post Processing --------------------");
	                        // The same table list drives the report, so the summary covers exactly
	                        // the tables that were submitted.
	                        doPostProcessing(tableList);
	                    }
	                }
	            }
            }
	            
            // When doPostProcessing ran, these are the shims it opened; otherwise they are the
            // ones already closed above, and a close error on the source is ignored either way.
            try{_src.close();}catch(Exception e){}
            try
            {
                // In dry run the target is rolled back before closing, discarding changes made
                // through this shim during post-processing; test mode skips the rollback, having
                // already closed the shim.
                if (isDryRun() && !isTestOnly())
                {
                    lgr.info("--------------- Dry RUN. Reverting changes done in post processing -------------");
                    _trg.rollback();
                }
                _trg.close();
                
                
            }catch(Exception e){lgr.error(e.getMessage());}

            long overallEnd = System.currentTimeMillis();
            
            // Elapsed wall time covers validation, copying, post-processing and the report.
            lgr.info("Overall time: " + (overallEnd-overallStart) + "ms");
            
            if (isDryRun())
            {
                printDryRunBanner(false);
            }
        } catch (Exception e)
        {
            // Catches everything, including connection and schema-validation failures, so run
            // returns normally in each case.
            lgr.error("Error running Clone: " + e.getMessage(), e);
        }
    }

	/**
	 * Opens fresh shims, applies the target-side model changes and optional truncations, then
	 * writes the summary report. A null list is replaced by getTables, which reads from the
	 * current _src, so that call has to come before the shims are replaced.
	 */
	private void doPostProcessing(ArrayList<String> tableList) throws Exception
	{
		if(tableList == null)
		{
			tableList = getTables();
		}
		
		lgr.info("Reconnecting main DB connections...");
		// Uses the current prefixes, which for a jdbc:postgresql source is the quoted form set in
		// run.
		_src = ShimFactory.getInstance(getSourceJdbcDriver(), getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword(), getSourcePrefix());
		_trg = ShimFactory.getInstance(getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword(), getTargetPrefix());
		
		// In audit-only runs the object-model and truncation steps are skipped and only the report
		// is produced.
		if (!_bAuditOnly)
		{
		    // Runs in dry run too, with the flag passed on; run rolls the target back afterwards
		    // in that case.
		    _trg.modifyDocumentumObjectModel(isDryRun());
		    // Truncations delete target data, so they happen only outside dry run.
		    if (!isDryRun())
		    {
		        if (isTruncateAudit())
		        {
		            truncateAudit();
		        }
		        if (isTruncateDmiObject())
		        {
		            truncateDmiObject();
		        }
		        if (isResetCryptoKey())
		        {
		            resetCryptoKey();
		        }
		    }
		}
		
		// Row counts are read through the new shims, so the report shows the target as it stands
		// after post-processing.
		createSummaryReport(tableList);
	}

	/**
	 * Realigns i_sharing_type in the target's dmc_wfsd_element_parent_s with the target's own
	 * dm_type_s ids. For each distinct source pair of sharing type and type name it finds the
	 * target id by name and rewrites rows holding the source id. Rows are first set to x plus the
	 * target id from its second character, and a final update turns that into '0' followed by up
	 * to 15 characters taken from the second character on. Example: if source id A maps to target
	 * B and source id B maps to C, marking A's rows with x keeps the later update for B from
	 * moving them on to C.
	 */
	public void fixSDTypeIDs(Connection src, Connection trg)
    {
        try
        {
            Statement srcStmt = src.createStatement();
            PreparedStatement trgFindTypeID = trg.prepareStatement("SELECT r_object_id AS r_object_id FROM " + this.getTargetTableName("dm_type_s") + " WHERE name = ?");
            PreparedStatement trgUpdateTypeID = trg.prepareStatement("UPDATE " + this.getTargetTableName("dmc_wfsd_element_parent_s") + " SET i_sharing_type = ? WHERE i_sharing_type = ?");

            // DISTINCT means each source id and type pair is handled once, and ORDER BY fixes the
            // order in which the pairs are processed and logged.
            ResultSet rsSrc = srcStmt.executeQuery("SELECT DISTINCT i_sharing_type AS i_sharing_type, r_object_type AS r_object_type FROM " + this.getSourceTableName("dmc_wfsd_element_parent_sp")+" ORDER BY i_sharing_type, r_object_type");

            int changeCount = 0;
            
            String thisTypeName, thisSrcTypeID, trgTypeID;

            lgr.info("Updating i_sharing_type IDs in target...");
            
            while (rsSrc.next())
            {
                thisTypeName = rsSrc.getString("r_object_type");
                thisSrcTypeID = rsSrc.getString("i_sharing_type");
                lgr.info("Type name: " + thisTypeName + " Source ID: " + thisSrcTypeID);

                trgFindTypeID.setString(1, thisTypeName);
                ResultSet rsFindTypeID = trgFindTypeID.executeQuery();
                if (rsFindTypeID.next())
                {
                    trgTypeID = rsFindTypeID.getString("r_object_id");
                    if (!trgTypeID.equals(thisSrcTypeID))
                    {
                        // The x in the first position keeps this row out of every later WHERE
                        // i_sharing_type = source-id match.
                        trgUpdateTypeID.setString(1, "x" + trgTypeID.substring(1));
                        trgUpdateTypeID.setString(2, thisSrcTypeID);
                        int rows = trgUpdateTypeID.executeUpdate();
                        lgr.info("Updating type ID to target ID: " + trgTypeID + " " + rows + " row(s) updated");
                        changeCount += rows;
                    } else
                    {
                        lgr.info("Target Type ID = Source Type ID, no update required");
                    }
                } else
                {
                    lgr.error("Structured Data Type not found in target: " + thisTypeName);
                }
                rsFindTypeID.close();
            }
            rsSrc.close();
            srcStmt.close();
            trgFindTypeID.close();
            trgUpdateTypeID.close();

            // The dialect branches differ only in string syntax: || with SUBSTRING from/for on
            // jdbc:postgresql, || with SUBSTR on jdbc:oracle, and + with SUBSTRING on any other
            // URL.
            if (changeCount > 0)
            {
                Statement finalUpdate = trg.createStatement();
                if(isTargetPostgre())
                {
                    int postgresRows = finalUpdate.executeUpdate("UPDATE dmc_wfsd_element_parent_s SET i_sharing_type = '0' || SUBSTRING(i_sharing_type from 2 for 15) WHERE i_sharing_type LIKE 'x%'");
                    lgr.info("Final update on i_sharing_type: " + postgresRows + " changeCount: " + changeCount);
                }
                else if (isTargetOracle())
                {
                    int oracleRows = finalUpdate.executeUpdate("UPDATE dmc_wfsd_element_parent_s SET i_sharing_type = '0' || SUBSTR(i_sharing_type, 2, 15) WHERE i_sharing_type LIKE 'x%'");
                    lgr.info("Final update on i_sharing_type: " + oracleRows + " changeCount: " + changeCount);
                }
                else
                {
                    int otherRows = finalUpdate.executeUpdate("UPDATE dmc_wfsd_element_parent_s SET i_sharing_type = '0' + SUBSTRING(i_sharing_type, 2, 15) WHERE i_sharing_type LIKE 'x%'");
                    lgr.info("Final update on i_sharing_type: " + otherRows + " changeCount: " + changeCount);
                }

            } else
            {
                lgr.info("No updates required to i_sharing_type IDs");
            }
            // Commits the target connection unless in dry run; an SQLException anywhere above is
            // logged, not rethrown, and skips this commit.
            if (!isDryRun())
            {
                trg.commit();
            }
        } catch (SQLException sqle)
        {
            lgr.error("Error updating SD type IDs", sqle);

        }

    }
	
	/**
	 * Compares the source schema with the target and returns false on a missing target table or an
	 * incompatible column type; size, nullability, missing-column and missing-index differences
	 * only log. With auto-create, missing tables and indexes are created, and with auto-purge,
	 * target tables absent from the source are dropped.
	 */
	private boolean performValidation(SchemaDef srcSchemaDef, SchemaDef trgSchemaDef)
	{
		ArrayList<String> srcTableList = new ArrayList<String>();
		ArrayList<String> trgTableList= new ArrayList<String>();

		boolean success = true;
		
		// With a copy list only those names are checked here, but the reverse check below still
		// compares against the whole source schema.
		if(hasCopyList())
		{
			for(String tableName : getCopyList())
			{
				srcTableList.add(tableName);
			}
		}
		else
		{
			srcTableList = srcSchemaDef.getTableList();	
		}		
	
		trgTableList = trgSchemaDef.getTableList();
		
		// The dump is written before any auto-created table is added to the target.
		String dumpFileName = System.getProperty(DUMP_SCHEMA_OVERRIDES);
		if(dumpFileName!=null)
		{
			trgSchemaDef.dumpSchema(dumpFileName);
		}
		
		
		//check to see if any tables exist in source missing in target
		boolean bSchemaChanges = false;
		for(String table : srcTableList)
		{
		    // Ignored tables are skipped only in this forward check; the reverse loop below does
		    // not consult the ignore list.
		    if (!ignoreListContains(table))
		    {
		        // The source definition comes straight from the shim, while the target one comes
		        // from the SchemaDef cache, which is reloaded after a creation.
		        TableDef srcTableDef = _src.getTableDef(table);
		        TableDef trgTableDef = trgSchemaDef.getTableDef(table);

		        if(trgTableDef == null)
		        {
		            if(!isAutoCreateTables())
		            {
		                lgr.error("Table " + table + " does not exist in target");
		                success = false;
		                // continue skips the column and index checks, since there is no target
		                // definition to compare against.
		                continue;
		            }
		            else
		            {
		                lgr.warn("Table " + table + " does not exist in target, autocreating...");
		                if(_trg.createTable(srcTableDef))
		                {
		                    lgr.info("Table " + table + " created in target");
		                    bSchemaChanges = true;
		                    // Reloading replaces the cached definition, so the column and index
		                    // comparisons below see the newly created table.
		                    trgSchemaDef.reloadTableSchema(_trg, table);
		                    trgTableDef = trgSchemaDef.getTableDef(table);
		                }
		                else
		                {
		                    lgr.error("Table " + table + " could not be created in target");
		                    success = false;
		                    continue;
		                }
		            }
		        }

		        // Only source columns are walked, so columns that exist only in the target are
		        // never reported.
		        for (ColumnDef srcColumnDef : srcTableDef)
		        {
		            String colname = srcColumnDef.getColumnName();

		            if (trgTableDef.hasColumn(colname))
		            {
		                ColumnDef trgColumnDef = trgTableDef.getColumn(colname);
		                // An incompatible type is the only column difference that makes the
		                // validation fail.
		                if (!trgColumnDef.isCompatible(srcColumnDef))
		                {
		                    lgr.error("Column " + colname + " of table " + table + " have incompatible data types in source and target (" + srcColumnDef.getDataType() + "/" + trgColumnDef.getDataType() + ")");
		                    success = false;
		                } else
		                {
		                    if (srcColumnDef.isStringColumn())
		                    {
		                        // A wider source column is a warning because longer values would
		                        // be trimmed; a narrower one is only logged as info.
		                        if ((srcColumnDef.getColumnSize() > trgColumnDef.getColumnSize()))
		                        {
		                            lgr.warn("Column " + colname + " of table " + table + " have different size in source and target. (" + srcColumnDef.getColumnSize() + "/" + trgColumnDef.getColumnSize() + ") If record is greater than " + trgColumnDef.getColumnSize() + " than it will be trimmed (size in source=" + srcColumnDef.getColumnSize() + ")");
		                        }
		                        else if ((srcColumnDef.getColumnSize() < trgColumnDef.getColumnSize()))
		                        {
		                            lgr.info("Column " + colname + " of table " + table + " have different size in source and target. (" + srcColumnDef.getColumnSize() + "/" + trgColumnDef.getColumnSize() + ")");
		                        }
		                    }
		                    // Nullable in source but not in target is only a warning; the message
		                    // points to the default-list overrides for such columns.
		                    if (srcColumnDef.isNullable() && (!trgColumnDef.isNullable()))
		                    {
		                        lgr.warn("Column " + colname + " of table " + table + " is NULLABLE in source, but not in target. A default/override should be provided!");
		                    }
		                }
		            } else
		            {
		                // A column missing from the target is a warning, not a failure.
		                lgr.warn("Column " + colname + " of table " + table + " does not exist in target");
		            }
		        }
		        //check indexes
		        for(IndexDef srcIX : srcTableDef.getIndexes())
		        {
		        		// Index creation is tied to the same auto-create flag as tables, and a
		        		// created index marks the schema as changed.
		        		if(!trgTableDef.hasIndex(srcIX, false))
		        		{
		        			if(isAutoCreateTables())
			                {
			                    lgr.warn("Creating Index: " + srcIX.getName() + " on table: " + srcIX.getTableName());
			                    _trg.createIndex(srcIX);
			                    bSchemaChanges = true;
			                }
		        			else
		        			{
		        				lgr.warn("Index: " + srcIX.getName() + " of table: " + srcIX.getTableName() + " not present in the target");
		        			}
		        		}
		        }
		    }
		}
		
		//check to see if any tables exist in the target missing in source
		for(String trgTableName : trgTableList)
		{
            // Each target table is looked up in the full source schema, whatever the copy or
            // ignore lists contain.
            TableDef srcTableDef = srcSchemaDef.getTableDef(trgTableName);
            if(srcTableDef == null)
            {
                // The count is read before any drop and is used only in the warning messages.
                long rowCount = _trg.countTableRows(trgTableName);
                if(isAutoPurgeTables())
                {
                    // The shim receives the dry-run flag itself; drops do not set bSchemaChanges.
                    _trg.dropTable(trgTableName, isDryRun());
                }
                else
                {
	                if(rowCount > 0)
	                {
	                   lgr.warn("Table " + trgTableName + " does not exist in the source (table contains " + rowCount + " row(s))");
	                }
	                else
	                {
	                    lgr.warn("Table " + trgTableName + " does not exist in the source (table is empty)");
	                }
                }
            }
		}
		
		//commit schema changes
		if(bSchemaChanges)
		{
		    // Only table and index creations set bSchemaChanges; they are rolled back in dry run
		    // and committed otherwise.
		    if(isDryRun())
		    {
		        _trg.rollback();
		    }
		    else
		    {
		        _trg.commit();
		    }
		}

		return success;
		
	}

    /**
     * Logged once before the work starts, with true, and once after it ends, with false, when dry
     * run is on.
     */
    public void printDryRunBanner(boolean header)
    {
        if (header)
        {
            lgr.info("----------------------------------------------------------------------");
            lgr.info("Dry Run Mode Active: no changes will be made in the target repository!");
            lgr.info("----------------------------------------------------------------------");
        } else
        {
            lgr.info("-------------------------------------------------------------------");
            lgr.info("Dry Run Mode Active: no changes were made in the target repository!");
            lgr.info("-------------------------------------------------------------------");
        }
    }
   
    /**
     * Return from a Connection a List of distinct object type names from dm_type_s, in lower case.
     *
     * @param conn The connection to query
     * @param isSource true to read the source dm_type_s table, false to read the target one
     * @return A list of distinct object types
     */
    private List<String> getDistinctObjectTypes(Connection conn, boolean isSource)
    {
        List<String> typeList = new ArrayList<String>();
        Statement stmt;
        ResultSet rs;
        try
        {
            stmt = conn.createStatement();
            rs = null;

            if(isSource)
            {
            	rs = stmt.executeQuery("SELECT DISTINCT name FROM " + getSourceTableName("dm_type_s"));	
            }
            else
            {
            	rs = stmt.executeQuery("SELECT DISTINCT name FROM " + getTargetTableName("dm_type_s"));
            }
            
            // Names are lower-cased after DISTINCT is applied, so two names differing only in case
            // both appear in the list.
            while (rs.next())
            {
                typeList.add(rs.getString("name").toLowerCase());
            }
            rs.close();
            stmt.close();
        } catch (Exception e)
        {
        	// Any failure is logged and the list gathered so far is returned, which may be empty.
        	e.printStackTrace();
            lgr.error("Exception in getTypeList", e);
        }
        return typeList;
    }

    /**
     * Returns the same sixteen LIKE patterns for every table, ignoring the name. Each pattern
     * matches r_object_id values ending in one character from 0-9 or a-f, so together the tasks
     * cover ids ending in those characters, and an id ending in any other character matches none
     * of them.
     */
    private String[] getSegmentListForTable(String tableName)
    {
        String[] segments
                = {
                    "%0", "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9", "%a", "%b", "%c", "%d", "%e", "%f"
                };

        return segments;

    }

    /**
     * Empties the target dmi_object table through the shim; doPostProcessing calls this only
     * outside dry run.
     */
    private void truncateDmiObject()
    {
        Statement truncStmt = null;
        _trg.truncateTable("DMI_OBJECT", isDryRun());
    }



    /**
     * Logs each pooled engine's id and status; run calls it once a minute while waiting for the
     * pool.
     */
    private void printThreadStatusDetail(CloneEnginePool3 enginePool)
    {
        for (CloneEngine3 eng : enginePool.getEngines())
        {
            lgr.info("Engine: " + eng.getEngineID() + ": " + eng.getStatus());
        }

    }

    /**
     * Writes a fixed-width table of source and target row counts per table, to the report file if
     * one is named and to standard output otherwise. A table passes when the target count minus
     * the source count equals the expected difference, which is zero except for dmi_vstamp_s.
     */
    private void createSummaryReport(ArrayList<String> tableList)
    {

        PrintWriter wr;
        if (getReportFilename() == null)
        {
            // Standard output is wrapped here, and below it is flushed but not closed.
            wr = new PrintWriter(System.out);
        } else
        {
            try
            {
                wr = new PrintWriter(new FileWriter(getReportFilename()));
            } catch (IOException ioexc)
            {
                lgr.error("Error writing to report file: " + getReportFilename(), ioexc);
                // If the file cannot be opened, no report is written at all.
                return;
            }
        }
        wr.println("----------------------------");
        wr.println("EMA-Cloner V2 Summary Report");
        wr.println("----------------------------");
        wr.println("Version: " + _version);
        wr.println("");
        // Counts are compared only outside dry run; a dry run prints a short notice instead.
        if (!isDryRun())
        {

            wr.println("-------------------------------------------------- -------- -------- ------------------");
            wr.println("TABLE NAME                                          SOURCE   TARGET  STATUS");
            wr.println("-------------------------------------------------- -------- -------- ------------------");

            int passCount = 0;
            try
            {

                long srcCount, trgCount, thisDiff, expDiff;
                String targetTableName;

                for (String tableName : tableList)
                {
                    targetTableName = tableName;

                    try
                    {
                        srcCount = _src.countTableRows(tableName);
                        trgCount = _trg.countTableRows(tableName);
                        if(tableName.equalsIgnoreCase(targetTableName))
                        {
                        	// Padding with 50 spaces and cutting at 50 gives a fixed column:
                        	// dm_type_s, 9 characters, is followed by 41 spaces, and a name longer
                        	// than 50 characters is cut off.
                        	wr.print((targetTableName + "                                                  ").substring(0, 50) + " " + formatLong(srcCount) + " " + formatLong(trgCount));
                        }
                        else
                        {
                        	wr.print((targetTableName + "/" + tableName + "                                                  ").substring(0, 50) + " " + formatLong(srcCount) + " " + formatLong(trgCount));
                        }

                        // Example: 1000 source rows and 998 target rows give -2, which fails
                        // unless -2 is the expected difference.
                        thisDiff = trgCount - srcCount;
                        expDiff = 0;

                        if(targetTableName.equalsIgnoreCase("dmi_vstamp_s"))
                        {
                        	// The vstamp table may differ by one row: 1 when only the target has
                        	// the entry, -1 when only the source has it, 0 when both or neither
                        	// do.
                        	expDiff = (_trg.hasVStampEntry()?1:0) - (_src.hasVStampEntry()?1:0);
                        }

                        if (thisDiff == expDiff)
                        {
                            passCount++;
                            if(expDiff == 0)
                            {
                            	wr.println(" OK");
                            }
                            else if (targetTableName.equalsIgnoreCase("dmi_object") && isTruncateDmiObject())
                            {
                                wr.println(" OK dmi_object count is expected to be 0");
                            }
                            else
                            	wr.println(" OK Counts are expected to differ by: " + expDiff);
                        }
                        else
                        {
                            wr.println(" ***ERROR***");
                        }

                    } catch (Exception exc)
                    {
                        // A table whose counts cannot be read is reported and not counted as
                        // passed, and the loop carries on with the next table.
                        lgr.error("Error checking table: " + exc.getMessage(), exc);
                        wr.println("***ERROR checking table: " + targetTableName);
                        wr.println("Exception: " + exc.getMessage());
                    }

                }
                wr.println("");
                wr.println("----------------------------");
                wr.println("Table Count: " + tableList.size());
                wr.println("Tables passed: " + passCount);
                // The success line is printed only when every table in the list passed.
                if (passCount == tableList.size())
                {
                    wr.println("ALL TABLES CLONED OK");
                } else
                {
                    wr.println("***ERRORS*** PLEASE CHECK LOG FILE OUTPUTS");
                }
                wr.println("----------------------------");
                
                wr.flush();
            } catch (Exception exc)
            {
                lgr.info("Error creating report: " + exc.getMessage(), exc);
            }
        } else
        {
            wr.println("--------------------------------------------------------------------");
            wr.println("---------------- Dry Run Report Not Available ----------------------");
            wr.flush();
        }
        // Only a file writer is closed, leaving System.out open for the rest of the process.
        if (getReportFilename() != null) {
            wr.close();
        }
    }

    /**
     * Right-aligns a number in eight characters: 42 becomes six spaces followed by 42. A value
     * needing more than eight characters, such as 123456789, is returned without padding and
     * widens its row.
     */
    private String formatLong(long lng)
    {
        String tmp = "        " + lng;
        if (tmp.length() > 16)
        {
            return "" + lng;
        }
        return tmp.substring(tmp.length() - 8);
    }

    private void resetCryptoKey()
    {
        lgr.error("*** ERROR reset cypto key function is not yet implemented, please use a stand alone SQL script to reset crypto keys!");
    }

    /**
     * Empties the five audit trail tables in the target; doPostProcessing calls it only outside
     * dry run, and validate allows the flag only together with exclude-audit.
     */
    private void truncateAudit()
    {
        _trg.truncateTable("DM_AUDITTRAIL_S", isDryRun());
        _trg.truncateTable("DM_AUDITTRAIL_ACL_S", isDryRun());
        _trg.truncateTable("DM_AUDITTRAIL_ACL_R", isDryRun());
        _trg.truncateTable("DM_AUDITTRAIL_GROUP_S", isDryRun());
        _trg.truncateTable("DM_AUDITTRAIL_GROUP_R", isDryRun());
    }

    /**
     * Builds a new parameter object from the current fields on each call; run builds one and
     * shares it with the engine pool and every task.
     */
    public CloneEngineParameters3 getEngineParameters()
    {
        CloneEngineParameters3 params = new CloneEngineParameters3();

        params.setBatchesToCommit(getCommitLimit());
        params.setBatchLimit(getBatchLimit());
        params.setEngineID(1);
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
        // The ignore-type array is passed only when an ignore list exists; otherwise the parameter
        // object keeps its own default.
        if (hasIgnoreList())
        {
            params.setIgnoreITypeList(ignoreITypeList);
        }

        params.setDryRun(isDryRun());
        // Gives the engines access to this object's table map and type map through IMapAccess.
        params.setMapAccess(this);
        
        params.setStopFileName(getStopFileName());
        
        // The two database-schema options are handed to the engines through their prefix setters.
        params.setSourcePostgresPrefix(getSourcePostgresSchema());
        params.setTargetPostgresPrefix(getTargetPostGresSchema());
        

        return params;

    }

    /**
     * Loads the driver class by name, then opens a connection with auto-commit off, so each change
     * made through it needs an explicit commit.
     */
    public Connection connect(String driver, String connStr, String user, String password) throws Exception
    {
        Class.forName(driver);
        Connection conn = DriverManager.getConnection(connStr, user, password);
        conn.setAutoCommit(false);

        return conn;
    }

    /**
     * Builds the list of tables to clone. A copy list is returned as given, bypassing the ignore
     * list and the audit filters; otherwise names come from the source shim's table listing,
     * filtered first by the ignore list and then by the audit flags using a case-insensitive
     * dm_audittr prefix.
     */
    private ArrayList<String> getTables() throws Exception
    {
        ArrayList<String> tablelist = new ArrayList<String>();

        ResultSet rsTables;
        
        if (hasCopyList())
        {
         	for (String tableName : getCopyList())
        	{
         		tablelist.add(tableName);
        	}
        	
        } else
        {
            rsTables = _src.getTables(getSourcePrefix());

            while (rsTables.next())
            {
                String tableName = rsTables.getString(3);

                //check to see if table is in ignore list
                if (ignoreListContains(tableName))
                {
                    lgr.info(tableName + " is in the ignore list, skipping");
                    continue;
                }

                if (_bAuditOnly)
                {
                    // Example: DM_AUDITTRAIL_S lower-cases to dm_audittrail_s, which starts with
                    // dm_audittr, so it is kept in audit-only runs and left out with
                    // exclude-audit.
                    if (tableName.toLowerCase().startsWith("dm_audittr"))
                    {

                        tablelist.add(tableName);
                    }
                } else if (_bExcludeAudit)
                {
                    if (!tableName.toLowerCase().startsWith("dm_audittr"))
                    {
                        tablelist.add(tableName);

                    }
                } else
                {
                    // With neither audit flag every table not ignored is kept; validate rejects
                    // runs that set both flags.
                    tablelist.add(tableName);
                }
            }

            rsTables.close();
        }

        return tablelist;
    }

    /**
     * Maps a source table name to a target name through _tableMap, treating the last two
     * characters as a suffix. Example: my_type_s looks up my_type; an entry with target name
     * new_type gives NEW_TYPE_S, and no entry gives MY_TYPE_S. A name shorter than two characters
     * throws StringIndexOutOfBoundsException.
     */
    private String getMappedTargetTableName(String tableName)
    {
        TableMapEntry entry;
        String targetTableName;
        
        String sourceTypeName = tableName.substring(0, tableName.length() - 2); //strip the two-character table suffix
        entry = _tableMap.getEntryForSourceTableName(sourceTypeName);
        if (entry == null)
        {
            targetTableName = tableName.toUpperCase();
        } else
        {
            targetTableName = (entry.getTargetTableName() + tableName.substring(tableName.length() - 2)).toUpperCase();
            lgr.info("Target Table Name " + targetTableName + " mapped to Source Table Name " + tableName);
        }

        return targetTableName;
    }

    public String getTargetPrefix()
    {
        return _targetPrefix;
    }

    public void setTargetPrefix(String tp)
    {

        _targetPrefix = tp;
    }
    
    public String getSourcePrefix()
    {
        return _sourcePrefix;
    }

    public void setSourcePrefix(String sp)
    {

        _sourcePrefix = sp;
    }

    public String getSourceJdbcDriver()
    {
        return _sourceJdbcDriver;
    }

    public void setSourceJdbcDriver(String _sourceJdbcDriver)
    {
        this._sourceJdbcDriver = _sourceJdbcDriver;
    }

    public String getSourceJdbcConnection()
    {
        return _sourceJdbcConnection;
    }

    public void setSourceJdbcConnection(String _sourceJdbcConnection)
    {
        this._sourceJdbcConnection = _sourceJdbcConnection;
    }

    public String getSourceJdbcUsername()
    {
        return _sourceJdbcUsername;
    }

    public void setSourceJdbcUsername(String _sourceJdbcUsername)
    {
        this._sourceJdbcUsername = _sourceJdbcUsername;
    }

    public String getSourceJdbcPassword()
    {
        return _sourceJdbcPassword;
    }

    public void setSourceJdbcPassword(String _sourceJdbcPassword)
    {
        this._sourceJdbcPassword = _sourceJdbcPassword;
    }

    public String getTargetJdbcDriver()
    {
        return _targetJdbcDriver;
    }

    public void setTargetJdbcDriver(String _targetJdbcDriver)
    {
        this._targetJdbcDriver = _targetJdbcDriver;
    }

    public String getTargetJdbcConnection()
    {
        return _targetJdbcConnection;
    }

    public void setTargetJdbcConnection(String _targetJdbcConnection)
    {
        this._targetJdbcConnection = _targetJdbcConnection;
    }

    /**
     * The vendor checks compare a prefix of the lower-cased connection URL, so JDBC:ORACLE:thin
     * counts as jdbc:oracle; they throw NullPointerException while the URL is unset, which
     * validate rules out before run connects.
     */
    public boolean isSourceSQLServer()
    {

        return (_sourceJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver"));
    }

    public boolean isSourceOracle()
    {

        return (_sourceJdbcConnection.toLowerCase().startsWith("jdbc:oracle"));
    }

    public boolean isSourcePostgre()
    {
        return (_sourceJdbcConnection.toLowerCase().startsWith("jdbc:postgresql"));
    }

    public boolean isTargetSQLServer()
    {

        return (_targetJdbcConnection.toLowerCase().startsWith("jdbc:sqlserver"));
    }

    public boolean isTargetOracle()
    {

        return (_targetJdbcConnection.toLowerCase().startsWith("jdbc:oracle"));
    }
    
    public boolean isSourceDB2()
    {

        return (_sourceJdbcConnection.toLowerCase().startsWith("jdbc:db2"));
    }
    public boolean isTargetDB2()
    {

        return (_targetJdbcConnection.toLowerCase().startsWith("jdbc:db2"));
    }
    public boolean isTargetPostgre()
    {
        return (_targetJdbcConnection.toLowerCase().startsWith("jdbc:postgresql"));
    }

    /**
     * Puts the target prefix in front of the name, upper-cased for a jdbc:oracle target and
     * lower-cased for every other target, jdbc:db2 included; prefix app. and dm_type_s give
     * app.DM_TYPE_S on such a target.
     */
    public String getTargetTableName(String name)
    {

        if (isTargetOracle())
        {
            return _targetPrefix + name.toUpperCase();
        } 
        
        else
        {
            return _targetPrefix + name.toLowerCase();
        }
    }

    /**
     * Upper-cases for jdbc:oracle and jdbc:db2 sources and lower-cases otherwise; for a
     * jdbc:postgresql source the prefix was already quoted by run, giving "abc".dm_type_s for
     * prefix abc.
     */
    public String getSourceTableName(String name)
    {

        if (isSourceOracle() || isSourceDB2())
        {
            return _sourcePrefix + name.toUpperCase();
        } else if (isSourcePostgre())
        {
            return _sourcePrefix + name.toLowerCase();
        }else
        {
            return _sourcePrefix + name.toLowerCase();
        }
    }

    /**
     * Applies the target case rule without a prefix: upper case for jdbc:oracle and jdbc:db2
     * targets, lower case for the rest.
     */
    public String getShortTargetTableName(String name)
    {
    	if (isTargetOracle() || isTargetDB2())
    	{
    		return name.toUpperCase();
    	}
    	else
    	{
    		return name.toLowerCase();
    	}
    }
    
    /**
     * Applies the same case rule to the source: upper case for jdbc:oracle and jdbc:db2, lower
     * case otherwise.
     */
    public String getShortSourceTableName(String name)
    {
    	if (isSourceOracle() || isSourceDB2())
    	{
    		return name.toUpperCase();
    	}
    	else
    	{
    		return name.toLowerCase();
    	}
    }    
    
    public String getTargetJdbcUsername()
    {
        return _targetJdbcUsername;
    }

    public void setTargetJdbcUsername(String _targetJdbcUsername)
    {
        this._targetJdbcUsername = _targetJdbcUsername;
    }

    public String getTargetJdbcPassword()
    {
        return _targetJdbcPassword;
    }

    public void setTargetJdbcPassword(String _targetJdbcPassword)
    {
        this._targetJdbcPassword = _targetJdbcPassword;
    }

    public String getTableMapFileName()
    {
        return _tableMapFileName;
    }

    public void setTableMapFileName(String _tableMapFileName)
    {
        this._tableMapFileName = _tableMapFileName;
    }

    public String getReadTableMapFileName()
    {
        return _readTableMapFileName;
    }

    public void setReadTableMapFileName(String readTableMapFileName)
    {
        this._readTableMapFileName = readTableMapFileName;
    }

    public boolean isTruncateDmiObject()
    {
        return _bTruncateDmiObject;
    }

    public void setTruncateDmiObject(boolean bTruncateDmiObject)
    {
        this._bTruncateDmiObject = bTruncateDmiObject;
    }

    public boolean isExcludeAudit()
    {
        return _bExcludeAudit;
    }

    public void setExcludeAudit(boolean bExcludeAudit)
    {
        this._bExcludeAudit = bExcludeAudit;
    }

    public boolean isAuditOnly()
    {

        return _bAuditOnly;
    }

    public boolean isTruncateAudit()
    {
        return _bTruncateAudit;
    }

    public void setTruncateAudit(boolean _bTruncateAudit)
    {
        this._bTruncateAudit = _bTruncateAudit;
    }

    public void setAuditOnly(boolean bAuditOnly)
    {
        this._bAuditOnly = bAuditOnly;
    }

    public boolean isForceClone()
    {
        return _bForceClone;
    }

    public void setForceClone(boolean bForceClone)
    {
        this._bForceClone = bForceClone;
    }


    public boolean isTestOnly()
    {

        return _bTestOnly;
    }

    public void setTestOnly(boolean bTestOnly)
    {
        this._bTestOnly = bTestOnly;
    }

    public int getBatchLimit()
    {
        return _batchLimit;
    }

    public void setBatchLimit(int _batchLimit)
    {
        this._batchLimit = _batchLimit;
    }

    public int getCommitLimit()
    {
        return _batchesToCommit;
    }

    public void setCommitLimit(int _batchesToCommit)
    {
        this._batchesToCommit = _batchesToCommit;
    }

    public int getThreadCount()
    {
        return _threadCount;
    }

    public void setThreadCount(int _threadCount)
    {
        this._threadCount = _threadCount;
    }

    public String getAuditWhereClause()
    {
        return _auditWhereClause;
    }

    /**
     * A clause containing WHERE anywhere, in any case, is stored as given; otherwise it becomes a
     * subquery on dm_audittrail_s, so a = 1 turns into WHERE r_object_id IN (SELECT r_object_id
     * FROM dm_audittrail_s WHERE a = 1). A null argument throws NullPointerException.
     */
    public void setAuditWhereClause(String _auditWhereClause)
    {
        if (_auditWhereClause.toUpperCase().indexOf("WHERE") > -1)
        {
            this._auditWhereClause = _auditWhereClause;
        } else
        {
            this._auditWhereClause = "WHERE r_object_id IN (SELECT r_object_id FROM dm_audittrail_s WHERE " + _auditWhereClause + ")";
        }

    }

    public boolean isIndexOnly()
    {
        return _bIndexOnly;
    }

    public void setIndexOnly(boolean _bIndexOnly)
    {
        this._bIndexOnly = _bIndexOnly;
    }

    public boolean isSkipIndexes()
    {
        return _bSkipIndexes;
    }

    public void setSkipIndexes(boolean _bSkipIndexes)
    {
        this._bSkipIndexes = _bSkipIndexes;
    }

    public boolean isResetCryptoKey()
    {
        return _bResetCryptoKey;
    }

    public void setResetCryptoKey(boolean _bResetCryptoKey)
    {
        this._bResetCryptoKey = _bResetCryptoKey;
    }

    public boolean isNoBatch()
    {
        return _bNoBatch;
    }

    public void setNoBatch(boolean bNoBatch)
    {
        this._bNoBatch = bNoBatch;
    }

    /**
     * A file: prefix reads the list from the file named after the prefix; any other value is split
     * on commas without trimming, so a, b keeps the space before b. A failed file read is logged
     * and leaves the previous list in place.
     */
    public void setIgnoreList(String list)
    {
        if(list.startsWith("file:"))
        {
            try
            {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                ignoreList = new String[values.size()];
                for(int x=0; x < values.size(); x++)
                {
                    ignoreList[x] = values.get(x);
                }
            }
            catch(Exception e)
            {
                lgr.fatal("Error reading ignore list from file: " + list.substring(5), e);
            }
        }
        else
        {
            setIgnoreList(list.split(","));
        }
    }

    /**
     * Stores the given array and sizes the ignore-type array to match, with every element null.
     */
    public void setIgnoreList(String[] list)
    {
        ignoreList = list;
        ignoreITypeList = new String[list.length];
    }

    public String[] getIgnoreList()
    {
        return ignoreList;
    }

    public boolean hasIgnoreList()
    {
        return (ignoreList != null);
    }

    /**
     * Matches case-insensitively, either exactly or, for an entry containing *, by the text before
     * the first *: dm_audit* matches DM_AUDITTRAIL_S, text after the * is ignored, and a lone *
     * matches every table.
     */
    public boolean ignoreListContains(String item)
    {
        if (ignoreList != null)
        {
            for (String thisItem : ignoreList)
            {
                if (item.equalsIgnoreCase(thisItem))
                {
                    return true;
                }

                int i = thisItem.indexOf("*");
                if (i > -1)
                {
                    if (item.toUpperCase().startsWith(thisItem.substring(0, i).toUpperCase()))
                    {
                        return true;
                    }
                }

            }
        }

        return false;

    }

    
    /**
     * Uses the same file: and comma rules as setIgnoreList.
     */
    public void setSegmentList(String list)
    {
        if(list.startsWith("file:"))
        {
            try
            {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                segmentList = new String[values.size()];
                for(int x=0; x < values.size(); x++)
                {
                    segmentList[x] = values.get(x);
                }
            }
            catch(Exception e)
            {
                lgr.fatal("Error reading segment list from file: " + list.substring(5), e);
            }
        }
        else
        {
            this.setSegmentList(list.split(","));    
        }
    }
    
    public void setSegmentList(String[] list)
    {
        segmentList = list;
        ignoreITypeList = new String[list.length];
    }
    public String[] getSegmentList()
    {
        return segmentList;
    }

    public boolean hasSegmentList()
    {
        return (segmentList != null);
    }

    /**
     * Exact case-insensitive match only; unlike in the ignore list, * has no special meaning here.
     */
    public boolean segmentListContains(String item)
    {
        if (segmentList != null)
        {
            for (String thisItem : segmentList)
            {
                if (thisItem.equalsIgnoreCase(item))
                {
                    return true;
                }
            }
        }

        return false;

    }
    
    /**
     * Each call replaces the override set with a new Properties before loading, so a failed load
     * is logged and earlier values are not restored.
     */
    public void setDefaultList(String fileName)
    {
        defaultValues = new Properties();
        try
        {
            PropertyUtility.loadFrom(defaultValues, fileName);
        } catch (Exception exc)
        {
            lgr.error("Error reading default values list: '" + fileName + "': " + exc.getMessage(), exc);
        }
    }

    public boolean hasDefaultList()
    {
        return (defaultValues != null);
    }

    /**
     * Uses the same file: and comma rules as setIgnoreList; once set, getTables and
     * performValidation use these names in place of the source listing.
     */
    public void setCopyList(String list)
    {
        if(list.startsWith("file:"))
        {
            try
            {
                List<String> values = PropertyUtility.readListFromFile(list.substring(5));
                copyList = new String[values.size()];
                for(int x=0; x < values.size(); x++)
                {
                    copyList[x] = values.get(x);
                }
            }
            catch(Exception e)
            {
                lgr.fatal("Error reading copy list from file: " + list.substring(5), e);
            }
        }
        else
        {
            this.setCopyList(list.split(","));    
        }
        
    }
    
    public void setCopyList(String[] list)
    {
        copyList = list;
    }

    public String[] getCopyList()
    {
        return copyList;
    }

    public boolean hasCopyList()
    {
        return (copyList != null);
    }

    /**
     * Exact case-insensitive match; a null list matches nothing.
     */
    public boolean copyListContains(String item)
    {
        if (copyList != null)
        {
            for (String thisItem : copyList)
            {
                if (thisItem.equalsIgnoreCase(item))
                {
                    return true;
                }
            }
        }

        return false;

    }

    public String getReportFilename()
    {
        return reportFilename;
    }

    public void setReportFilename(String reportFilename)
    {
        this.reportFilename = reportFilename;
    }

    public boolean isDryRun()
    {
        return dryRun;
    }

    public void setDryRun(boolean dryRun)
    {
        this.dryRun = dryRun;
    }

    public boolean isBasicValidation()
    {
        return basicValidation;
    }

    public void setBasicValidation(boolean basicValidation)
    {
        this.basicValidation=basicValidation;
    }

    /**
     * Exposes the map created in run to the engines through IMapAccess; it is null before run
     * reaches that assignment.
     */
    @Override
    public TableMap getTableMap()
    {
        return _tableMap;
    }

    @Override
    public ITypeMap getITypeMap()
    {
        return _itypeMap;
    }

	public boolean isPostProcessing() {
		return _isPostProcessing;
	}

	public void setPostProcessing(boolean _isPostProcessing) {
		this._isPostProcessing = _isPostProcessing;
	}
	
	public String getStopFileName()
	{
	    return _stopFileName;
	}
	
	public void setStopFileName(String stopFileName) {
        this._stopFileName = stopFileName;
    }
    
    public boolean isSkipPostProcessing()
    {
        return _skipPostProcessing;
    }

    public void setSkipPostProcessing(boolean skipPostProcessing)
    {
        _skipPostProcessing = skipPostProcessing;
    }

    public String getSourcePostgresSchema()
    {
        return _sourcePostgresSchema;
    }
    public String getTargetPostGresSchema()
    {
        return _targetPostGresSchema;
    }
    public void setSourcePostgresSchema(String _sourcePostgresSchema)
    {
        this._sourcePostgresSchema = _sourcePostgresSchema;
    }

    public void setTargetPostGresSchema(String _targetPostGresSchema)
    {
        this._targetPostGresSchema = _targetPostGresSchema;
    }

    
    /**
     * Builds the multi-line parameter dump that run logs at startup; Arrays.toString prints null
     * for an unset list, and passwords appear only when show.password is TRUE.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("\nTarget JDBC Info:");
        sb.append("\n +--- Driver Name: " + getTargetJdbcDriver());
        sb.append("\n +--- Connection String: " + getTargetJdbcConnection());
        sb.append("\n +--- Username: " + getTargetJdbcUsername());
        if("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
        {
            sb.append("\n +--- Password: " + getTargetJdbcPassword());
        }
        else
        {
            sb.append("\n +--- Password: *****");
        }
        sb.append("\n +--- Table Prefix: " + getTargetPrefix());
        
        sb.append("\n");
        
        sb.append("\nSource JDBC Info:");
        sb.append("\n +--- Driver Name: " + getSourceJdbcDriver());
        sb.append("\n +--- Connection String: " + getSourceJdbcConnection());
        sb.append("\n +--- Username: " + getSourceJdbcUsername());
        if("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
        {
            sb.append("\n +--- Password: " + getSourceJdbcPassword());
        }
        else
        {
            sb.append("\n +--- Password: *****");
        }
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
        
        return sb.toString();
        
    }

    public boolean isAutoCreateTables()
    {
        return _autoCreateTables;
    }

    public void setAutoCreateTables(boolean _autoCreateTables)
    {
        this._autoCreateTables = _autoCreateTables;
    }

    public boolean isAutoPurgeTables()
    {
        return _autoPurgeTables;
    }

    public void setAutoPurgeTables(boolean _autoPurgeTables)
    {
        this._autoPurgeTables = _autoPurgeTables;
    }

    public boolean isSchemaCheckOnly()
    {
        return _schemaCheckOnly;
    }

    public void setSchemaCheckOnly(boolean _schemaCheckOnly)
    {
        this._schemaCheckOnly = _schemaCheckOnly;
    }

    
}
