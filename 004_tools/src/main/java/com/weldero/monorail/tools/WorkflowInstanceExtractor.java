/*
 * Copies workflow data from a relational source database into a MongoDB database over JDBC.
 * Settings come from a properties file named by a system property, then from command-line flags,
 * or from a Properties object, and validate checks nine required settings before run does any
 * work. run drops the target Mongo database, creates the "load" collection with an objId index,
 * builds SQL for each source table (prefixed by the table prefix and narrowed by an optional where
 * clause), and hands each query, with one shared JDBC Statement, to DBtoMongoUtils. Process
 * templates, their activities and element mappings are written straight into "load", and
 * loadSDData then copies every subtype table listed in dm_type_s. The JDBC connection and Mongo
 * client are closed in a finally block.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.mongo.DBtoMongoUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings are plain mutable fields shared by the two parse methods, validate and run. run
 * replaces both password fields with the result of decryptPassword, so after run the password
 * getters return the decrypted forms.
 */
public class WorkflowInstanceExtractor {

    /**
     * Name of the system property whose value is the path of a properties file, read before any
     * command-line flag.
     */
    public static final String OPT_DEFAULTS = "options.default";

    String _mongoHost;
    // -1 marks the port as not provided
    int _mongoPort = -1;
    String _mongoDB;
    String _mongoUsername;
    String _mongoPassword;
    String _sourceJdbcDriver;
    String _sourceJdbcConnection;
    String _sourceJdbcUsername;
    String _sourceJdbcPassword;
    /**
     * SQL fragment pasted verbatim after WHERE in subqueries on dm_workflow_sp; null means every
     * workflow row is selected.
     */
    String _whereClause;
    /**
     * Prepended to every table name in every query; with the default empty string the names are
     * used unqualified, and a prefix of "dbo." turns dm_workflow_sp into dbo.dm_workflow_sp.
     */
    String _tablePrefix = "";
    Logger logger = LogManager.getLogger(getClass());

    /**
     * Leaves every setting null, the port at -1 and the prefix empty, so the caller must fill them
     * through the setters before run.
     */
    public WorkflowInstanceExtractor() {
    }

    /**
     * Also reads the defaults file named by OPT_DEFAULTS, because the array parser does that
     * first.
     */
    public WorkflowInstanceExtractor(String[] args) {
        parseParameters(args);
    }

    /**
     * May exit the JVM if the properties contain a "help" key.
     */
    public WorkflowInstanceExtractor(Properties props) {
        parseParameters(props);
    }

    /**
     * If run fails it throws a RuntimeException, which escapes main and ends the program with a
     * stack trace; if validation fails run just returns after printing usage.
     */
    public static void main(String args[]) {

        WorkflowInstanceExtractor ext = new WorkflowInstanceExtractor(args);
        ext.run();
    }

    /**
     * Values from the defaults file are applied first, so any flag on the command line overrides
     * them. Each recognised flag consumes the following argument as its value; unrecognised tokens
     * match no branch and are skipped by the ix++ at the bottom of the loop.
     */
    public void parseParameters(String args[]) {

        // first check for defaults file
        String propsFile = System.getProperty(OPT_DEFAULTS);
        if (propsFile != null) {
            // This call sits outside the try below, so a bad port number in the defaults file
            // throws out of this method instead of printing usage.
            parseParameters(PropertyUtility.readFromFile(propsFile));
        }
        int ix = 0;
        try {
            while (ix < args.length) {
                if (args[ix].equals("-sd") || args[ix].equals("--source-driver")) {
                    // A flag given as the last argument makes args[ix] throw here. The catch below
                    // then prints usage and exits.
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
                } else if (args[ix].equals("-mh") || args[ix].equals("--mongo-host")) {
                    ix++;
                    setMongoHost(args[ix]);
                } else if (args[ix].equals("-mp") || args[ix].equals("--mongo-port")) {
                    ix++;
                    // A non-numeric port makes Integer.parseInt throw NumberFormatException, which
                    // the catch below turns into usage plus exit code 1.
                    setMongoPort(Integer.parseInt(args[ix]));
                } else if (args[ix].equals("-md") || args[ix].equals("--mongo-db")) {
                    ix++;
                    setMongoDB(args[ix]);
                } else if (args[ix].equals("-mu") || args[ix].equals("--mongo-user")) {
                    ix++;
                    setMongoUsername(args[ix]);
                } else if (args[ix].equals("-mpw") || args[ix].equals("-mpa") || args[ix].equals("--mongo-password")) {
                    ix++;
                    setMongoPassword(args[ix]);
                } else if (args[ix].equals("-wc") || args[ix].equals("--where-clause")) {
                    ix++;
                    setWhereClause(args[ix]);
                } else if (args[ix].equals("-tp") || args[ix].equals("--table-prefix")) {
                    ix++;
                    setTablePrefix(args[ix]);
                } else if (args[ix].equals("-h") || args[ix].equals("--help")) {
                    // Exits with status 0 at once, so flags after -h are never read and nothing
                    // runs.
                    printUsage();
                    System.exit(0);
                }
                // Steps past the flag, or past its value when a branch already advanced ix; for
                // {"-mh", "db1"} ix goes 0 to 1 inside the branch and to 2 here, ending the loop.
                ix++;
            }
        } catch (Exception exc) {
            System.err.println("ERROR: Invalid parameters");
            printUsage();
            System.exit(1);
        }
    }

    /**
     * Every setter except the port one is called unconditionally, so a key missing from props sets
     * that field to null, overwriting any earlier value. The port keeps its previous value (or -1)
     * when "mongo-port" is absent.
     */
    public void parseParameters(Properties props) {

        setSourceJdbcDriver(props.getProperty("source-driver"));
        setSourceJdbcConnection(props.getProperty("source-connection"));
        setSourceJdbcUsername(props.getProperty("source-user"));
        setSourceJdbcPassword(props.getProperty("source-password"));

        setMongoHost(props.getProperty("mongo-host"));
        if (props.containsKey("mongo-port")) {
            // A non-numeric value throws NumberFormatException, which is not caught here and
            // propagates to the caller.
            setMongoPort(Integer.parseInt(props.getProperty("mongo-port")));
        }
        setMongoDB(props.getProperty("mongo-db"));
        setWhereClause(props.getProperty("where-clause"));
        setMongoUsername(props.getProperty("mongo-user"));
        setMongoPassword(props.getProperty("mongo-password"));

        // Only the presence of the key matters; "help" with an empty value still prints usage and
        // exits with status 0.
        if (props.containsKey("help")) {
            printUsage();
            System.exit(0);
        }
    }

    /**
     * Writes to standard error, as do the validation messages.
     */
    public void printUsage() {
        System.err.println("Workflow Instance Extractor Parameters:");
        System.err.println("-sd  (--source-driver) <driver class>       [MANDATORY] : Source JDBC driver to use for connection");
        System.err.println("-sc  (--source-connection) <connect string> [MANDATORY] : Source JDBC connection string");
        System.err.println("-su  (--source-user)                        [MANDATORY] : Source JDBC username");
        System.err.println("-sp  (--source-password)                    [MANDATORY] : Source JDBC password");
        System.err.println("-mh  (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp  (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
        System.err.println("-md  (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
        System.err.println("-mu  (--mongo-user)                         [MANDATORY] : Mongo DB username");
        System.err.println("-mpw (--mongo-password)                     [MANDATORY] : Mongo DB password");
        System.err.println("-wc  (--where-clause) <SQL clause>          [OPTIONAL]  : SQL where clause identifying dm_workflow to extract");
        System.err.println("-tp  (--table-prefix) <prefix>              [OPTIONAL]  : DB schema prefix");
        System.err.println("-h   (--help)                               [OPTIONAL]  : Show this text");
    }

    /**
     * Checks all nine required settings without stopping at the first failure, so every missing
     * one is reported in a single pass. The where clause and the table prefix are optional and not
     * checked.
     */
    public boolean validate() {
        boolean ret = true;

        if (getMongoHost() == null) {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        // Depends on the -1 sentinel; a port explicitly set to -1 is reported as missing as well.
        if (getMongoPort() == -1) {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }
        if (getMongoDB() == null) {
            System.err.println("Mongo DB database name must be provided!");
            ret = false;
        }
        if (getMongoUsername() == null) {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }
        if (getMongoPassword() == null) {
            System.err.println("Mongo DB Admin password must be provided!");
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
        return ret;
    }

    public void run() {
        // Returns without throwing, so a caller cannot tell a validation failure from a finished
        // run except by the messages on standard error.
        if (validate() == false) {
            printUsage();
            return;
        }

        Mongo m = null;
        Connection conn = null;
        try {
            // decrypt passwords
            _mongoPassword = decryptPassword(_mongoPassword);
            _sourceJdbcPassword = decryptPassword(_sourceJdbcPassword);

            ServerAddress mServer = new ServerAddress(_mongoHost, _mongoPort);
            if (_mongoUsername != null ) {
                // Using MongoDB's admin username and password
                MongoCredential credential = MongoCredential.createCredential(_mongoUsername, "admin", _mongoPassword.toCharArray());
                // The credential names "admin" as its authentication database, so the user must
                // exist there rather than in the database named by _mongoDB.
                m = new MongoClient(mServer, Arrays.asList(credential));
            } else {
                // No MongoDB username or password provided
                m = new MongoClient(mServer);
            }

            DB db = m.getDB(_mongoDB);

            // ensure database is clean
            db.dropDatabase();

            // The collection is empty after the drop above; the objId index is created before any
            // document is written to it.
            DBCollection loadColl = db.getCollection("load");
            loadColl.createIndex("objId");

            // end is taken before loadSDData, so the printed overall time covers everything up to
            // the owner-name step but not the SD loading.
            long start = System.currentTimeMillis();

            // establish JDBC connection to source database
            Class.forName(_sourceJdbcDriver);
            conn = DriverManager.getConnection(_sourceJdbcConnection, _sourceJdbcUsername, _sourceJdbcPassword);
            // This one Statement is reused for every query below; under JDBC rules a new
            // executeQuery on it closes its previous ResultSet, which is why the helper methods
            // open extra statements for their nested loops.
            conn.setAutoCommit(false);
            java.sql.Statement stmt = conn.createStatement();

            // Pairs per object kind: workflow (sql/sqlr), workitem (wi_), package (pk_), plus
            // queue items (qi_sql) and processes (pr_sql).
            String sql, sqlr, wi_sql, wi_sqlr, pk_sql, pk_sqlr, qi_sql, pr_sql;
            // Every query is tied back to the selected workflows by a subquery. With a clause of
            // object_name = 'X', sql selects those dm_workflow_sp rows, wi_sql selects workitems
            // whose r_workflow_id is among their r_object_id values, the _rp queries select rows
            // whose r_object_id appears in the matching _sp rows, queue items match on router_id
            // and processes on process_id.
            if (_whereClause != null) {
                sql = "SELECT * FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause;
                sqlr = "SELECT * FROM " + _tablePrefix + "dm_workflow_rp WHERE r_object_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + ")";
                wi_sql = "SELECT * FROM " + _tablePrefix + "dmi_workitem_sp WHERE r_workflow_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + ")";
                wi_sqlr = "SELECT * FROM " + _tablePrefix + "dmi_workitem_rp WHERE r_object_id IN (SELECT r_object_id FROM " + _tablePrefix + "dmi_workitem_sp WHERE r_workflow_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + "))";
                pk_sql = "SELECT * FROM " + _tablePrefix + "dmi_package_sp WHERE r_workflow_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + ")";
                pk_sqlr = "SELECT * FROM " + _tablePrefix + "dmi_package_rp WHERE r_object_id IN (SELECT r_object_id FROM " + _tablePrefix + "dmi_package_sp WHERE r_workflow_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + "))";
                qi_sql = "SELECT * FROM " + _tablePrefix + "dmi_queue_item_sp WHERE router_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + ")";
                pr_sql = "SELECT * FROM " + _tablePrefix + "dm_process_sp WHERE r_object_id IN (SELECT process_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + _whereClause + ")";
            } else {
                sql = "SELECT * FROM " + _tablePrefix + "dm_workflow_sp";
                sqlr = "SELECT * FROM " + _tablePrefix + "dm_workflow_rp";
                wi_sql = "SELECT * FROM " + _tablePrefix + "dmi_workitem_sp";
                wi_sqlr = "SELECT * FROM " + _tablePrefix + "dmi_workitem_rp";
                pk_sql = "SELECT * FROM " + _tablePrefix + "dmi_package_sp";
                pk_sqlr = "SELECT * FROM " + _tablePrefix + "dmi_package_rp";
                // Even without a where clause, queue items are filtered on router_id, unlike the
                // other tables, which are read in full.
                qi_sql = "SELECT * FROM " + _tablePrefix + "dmi_queue_item_sp WHERE router_id <> '0000000000000000'";
                pr_sql = "SELECT * FROM " + _tablePrefix + "dm_process_sp";
            }

            logger.info("Workflow sp query: " + sql);
            logger.info("Workflow rp query: " + sqlr);
            // The _sp queries go through the WithLoad variant, which also receives loadColl, while
            // the _rp queries do not; the two returned counts are logged together as s/r.
            long wf1 = DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dm_workflow_sp", sql, loadColl);
            long wf2 = DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dm_workflow_rp", sqlr);
            logger.info("dm_workflow entries (s/r): " + wf1 + "/" + wf2);

            logger.info("Workitem sp query: " + wi_sql);
            logger.info("Workitem rp query: " + wi_sqlr);
            long wi1 = DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dmi_workitem_sp", wi_sql, loadColl);
            long wi2 = DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dmi_workitem_rp", wi_sqlr);
            logger.info("dmi_workitem entries (s/r): " + wi1 + "/" + wi2);

            logger.info("Package sp query: " + pk_sql);
            logger.info("Package rp query: " + pk_sqlr);
            long p1 = DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dmi_package_sp", pk_sql, loadColl);
            long p2 = DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dmi_package_rp", pk_sqlr);
            logger.info("dmi_package entries (s/r): " + p1 + "/" + p2);

            logger.info("Queueitem sp query: " + qi_sql);
            // The count returned for queue items is not kept or logged.
            DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dmi_queue_item_sp", qi_sql, loadColl);

            logger.info("Process ref query: " + pr_sql);
            // Runs the process query built above and writes process, element and activity entries
            // into "load".
            loadWFReferenceObjectsToMongo(db, stmt, pr_sql);

            // Pull in table of methods
            long c1 = DBtoMongoUtils.loadTableIntoLoad(db, stmt, "*dm_method", "SELECT r_object_id AS id, object_name AS name FROM " + _tablePrefix + "dm_method_sp");
            // c1 is the value returned by loadTableIntoLoad for the dm_method query, whose columns
            // are aliased to id and name.
            logger.info("Count for method entries in load collection: " + c1);

            // Pull out the source docbase owner name
            ResultSet rs = stmt.executeQuery("SELECT owner_name FROM " + _tablePrefix + "dm_docbase_config_sp");
            // Only the first row is used; if the query returns no rows nothing is inserted.
            if (rs.next()) {
                DBObject dbo = new BasicDBObject();
                dbo.put("type", "*dm_dbo");
                dbo.put("type", "*dm_dbo");
                dbo.put("objId", rs.getString("owner_name"));
                dbo.put("newObjId", "unassigned");
                dbo.put("status", "extracted");

                // A plain insert; the document gets "*dm_dbo" as its type and "unassigned" as
                // newObjId, like the other entries in "load".
                db.getCollection("load").insert(dbo);
            }
            rs.close();

            long end = System.currentTimeMillis();

            // load SD data, restricted to the selected workflows when a where clause is given
            loadSDData(db, stmt, _whereClause);

            System.out.println("Overall time: " + (end - start) + "ms");

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // A failure while closing JDBC is only printed, so the Mongo client is still closed
            // and any exception already in flight is not replaced.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (m != null) {
                m.close();
            }
        }
    }

    //*** BEGIN: pull in dm_process_sp and dm_process_rp/sp entries ********************************
    // Get the process and activity information and save it to the load collection

    private void loadWFReferenceObjectsToMongo(DB db, java.sql.Statement stmt, String sql) throws Exception {

        // We will use the load collection for writing Process Reference objects out.
        DBCollection load = db.getCollection("load");

        // The outer rows come from the shared statement, while the two nested queries each get
        // their own Statement on the same connection, so running them does not close rs.
        ResultSet rs = stmt.executeQuery(sql);
        Statement stmt3 = stmt.getConnection().createStatement();
        Statement stmt2 = stmt.getConnection().createStatement();
        int processCount = 0;

        while (rs.next()) {
            // Only handling process objects currently
            String objId = rs.getString("r_object_id");
            String identity = rs.getString("object_name");
            logger.info("Extracting Process Template: " + identity);

            BasicDBObject dbo = new BasicDBObject();
            dbo.append("objId", objId);
            dbo.append("newObjId", "unassigned");
            dbo.append("type", "*dm_process");
            dbo.append("status", "extracted");
            dbo.append("processName", identity);
            // Each document is built without an _id, so save inserts a new document every time
            // rather than updating an existing one.
            load.save(dbo);

           // Obtain information from dm_process_rp regarding SDs used in this process template
           ResultSet rs3 = stmt3.executeQuery("SELECT sd_element_name, sd_element_parent_id, sd_element_type FROM " +
                   _tablePrefix + "dm_process_rp WHERE sd_element_name IS NOT NULL AND r_object_id = '" + objId + "'");

            // Iterate over the SDs and save the mapping for use during rehydration
           int sdElemCount = 0;
           // Only dm_process_rp rows with a non-null sd_element_name for this process are read.
           while (rs3.next()) {
              String sdName = rs3.getString("sd_element_name");
              String sdParent = rs3.getString("sd_element_parent_id");
              String sdType = rs3.getString("sd_element_type");

             // Save the SD info for dm_activity.wfsd_element_id mapping
              BasicDBObject dbo3 = new BasicDBObject();
              // These entries store the element's parent id in objId, not the process id, and
              // carry no newObjId or status fields, unlike the process and activity entries.
              dbo3.append("objId", sdParent);
              dbo3.append("processName", identity);
              dbo3.append("sdName", sdName);
              dbo3.append("type", "*sd_element");
              dbo3.append("typeID", sdType);
              load.save(dbo3);
              sdElemCount++;
            }
            logger.info("  SD Element Count: " + sdElemCount);
            rs3.close();

            // Iterate over the activities included by the process template, saving to collection
            ResultSet rs2 = stmt2.executeQuery("SELECT r_object_id, object_name FROM " + _tablePrefix + "dm_activity_sp WHERE r_object_id IN (SELECT r_act_def_id FROM " + _tablePrefix + "dm_process_rp WHERE r_object_id = '" + objId + "')");
            int activityCount = 0;
            // Activities are found through the r_act_def_id values in this process's dm_process_rp
            // rows; one load entry is saved per dm_activity_sp row found.
            while (rs2.next()) {
                String objId2 = rs2.getString("r_object_id");
                String identity2 = rs2.getString("object_name");

                BasicDBObject dbo2 = new BasicDBObject();
                dbo2.append("objId", objId2);
                dbo2.append("newObjId", "unassigned");
                dbo2.append("type", "*dm_activity");
                dbo2.append("status", "extracted");
                dbo2.append("processName", identity);
                dbo2.append("activityName", identity2);
                load.save(dbo2);
                activityCount++;
            }
            logger.info("  Activity Count: " + activityCount);
            rs2.close();
            processCount++;
        }
        // The two helper statements are closed only after the outer loop ends, because both are
        // reused for every process row.
        rs.close();
        stmt3.close();
        stmt2.close();
        logger.info("Process Template Count: " + processCount);
    }
    //*** END: pull in dm_process_sp and dm_process_rp/sp entries ********************************


    public void loadSDData(DB db, java.sql.Statement stmt, String whereClause) throws Exception {
        // we are only sub-selecting SD data if there is a where clause
        String subselect;
        // Without a where clause the SD tables are copied in full; with one, a single subselect
        // string is applied to the _s table, the _r table and the generic table alike.
        if (whereClause == null) {
            subselect = "";
        } else {
            // Keeps only rows whose r_object_id belongs to a dmc_wfsd_element_s row whose
            // workflow_id is among the selected workflows.
            subselect = " WHERE r_object_id IN (SELECT r_object_id FROM " + _tablePrefix + "dmc_wfsd_element_s WHERE workflow_id IN (SELECT r_object_id FROM " + _tablePrefix + "dm_workflow_sp WHERE " + whereClause + "))";
        }

        // A separate statement is needed because the loop body runs loads on stmt while rs2 is
        // still being read.
        Statement stmt2 = stmt.getConnection().createStatement();
        // Reads only types whose super_name is exactly dmc_wfsd_element, that is, direct subtypes.
        ResultSet rs2 = stmt2.executeQuery("SELECT name AS name FROM " + _tablePrefix + "dm_type_s WHERE super_name = 'dmc_wfsd_element'");
        while (rs2.next()) {
            String thisTypeName = rs2.getString("name");
            logger.info("Processing SD type: " + thisTypeName);
            // For a type named my_sd this reads my_sd_s (after the prefix) into the collection
            // "regtable.my_sd_s"; a failure here is not caught and ends the whole method.
            long sd1 = DBtoMongoUtils.loadTableIntoMongo(db, stmt, "regtable." + thisTypeName + "_s", "SELECT * FROM " + _tablePrefix + thisTypeName + "_s" + subselect);
            // Any exception from the _r load is caught and logged, and the loop moves on to the
            // next type.
            try {
                long sd2 = DBtoMongoUtils.loadTableIntoMongo(db, stmt, "regtable." + thisTypeName + "_r", "SELECT * FROM " + _tablePrefix + thisTypeName + "_r" + subselect);
                logger.info(thisTypeName + " entries (s/r): " + sd1 + "/" + sd2);

            } catch (Exception e) {
                // probably no repeating table, this should be ok!
                logger.info("Repeating table not present in source, skipping. (" + e.getMessage() + ")");
                logger.info(thisTypeName + " entries (s only): " + sd1);
            }
        }
        // The generic dmc_wfsd_element_s table is copied after the loop, once these are closed,
        // using the same subselect.
        rs2.close();
        stmt2.close();
        // extract generic SD records
        DBtoMongoUtils.loadTableIntoMongo(db, stmt, "regtable.dmc_wfsd_element_s", "SELECT * FROM " + _tablePrefix + "dmc_wfsd_element_s" + subselect);
    }


    // Parameter Accessors

    public String getMongoHost() {
        return _mongoHost;
    }

    public void setMongoHost(String _mongoHost) {
        this._mongoHost = _mongoHost;
    }

    /**
     * Returns -1 until a port has been set, which validate treats as missing.
     */
    public int getMongoPort() {
        return _mongoPort;
    }

    public void setMongoPort(int _mongoPort) {
        this._mongoPort = _mongoPort;
    }

    public String getMongoDB() {
        return _mongoDB;
    }

    public void setMongoDB(String _mongoDB) {
        this._mongoDB = _mongoDB;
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

    public void setSourceJdbcUsername(String _sourceJdbcUsername) {
        this._sourceJdbcUsername = _sourceJdbcUsername;
    }

    public String getSourceJdbcPassword() {
        return _sourceJdbcPassword;
    }

    public void setSourceJdbcPassword(String _sourceJdbcPassword) {
        this._sourceJdbcPassword = _sourceJdbcPassword;
    }

    public String getWhereClause() {
        return _whereClause;
    }

    public void setWhereClause(String _whereClause) {
        this._whereClause = _whereClause;
    }

    public String getMongoUsername() {
        return _mongoUsername;
    }

    public void setMongoUsername(String _mongoUsername) {
        this._mongoUsername = _mongoUsername;
    }

    public String getMongoPassword() {
        return _mongoPassword;
    }

    public void setMongoPassword(String _mongoPassword) {
        this._mongoPassword = _mongoPassword;
    }

    /**
     * run calls this for both passwords; the result is whatever EncryptionUtils.decryptPassword
     * returns for the given string.
     */
    public String decryptPassword(String pass) {
        return EncryptionUtils.decryptPassword(pass);
    }

    /**
     * The value is used as-is in every table name, so any schema separator must be included in it.
     */
    public void setTablePrefix(String tablePrefix) {
        this._tablePrefix = tablePrefix;
    }

    public String getTablePrefix(String pass) {
        return _tablePrefix;
    }

}
