/*
 * Copies the dm_audittrail_sp table from a JDBC source into a MongoDB database that is dropped
 * first, optionally filtered by a SQL where clause. Options come first from a properties file
 * named by the options.default system property and then from the command line, through the
 * inherited InputParameters parsers; main builds the object from args and calls run. run resolves
 * named connections, validates, recreates the database with indexes on load.objId and
 * dm_audittrail_sp.r_object_id, logs the query and passes it to DBtoMongoUtils together with the
 * load collection. Passwords decrypted through this class go to EncryptionUtils.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.mongo.DBtoMongoUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

public class AuditTrailExtractor extends InputParameters {

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	Logger lgr = LogManager.getLogger(this.getClass().getName());

	public AuditTrailExtractor() {
	}

	public AuditTrailExtractor(String[] args) {
		parseParameters(args);
	}

	public AuditTrailExtractor(Properties props) {
		parseParameters(props);
	}

	public static void main(String[] args) {
		AuditTrailExtractor ext = new AuditTrailExtractor(args);
		ext.run();
	}

	public void parseParameters(String[] args) {
		// Defaults from the file named by -Doptions.default are read before the command-line
		// parsers run.
		String propsFile = System.getProperty("options.default");
		if (propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}
		// Parse parameters.
		parseParametersSourceDB(args);
		parseParametersMongo(args);
		parseParametersMisc(args);
		parseParametersConnections(args);
		// Help is looked for only after all other options are parsed; -h or --help anywhere prints
		// usage and exits with status 0.
		int ix = 0;
		try {
			for (ix = 0; ix < args.length; ix++) {
				if (args[ix].equals("-h") || args[ix].equals("--help")) {
					printUsage();
					System.exit(0);
				}
			}
		} catch (Exception exc) {
			System.err.println("ERROR: Invalid parameters " + exc.getMessage());
			printUsage();
			return;
		}
	}

	public void parseParameters(Properties props) {
		parseParametersSourceDB(props);
		parseParametersMongo(props);
		parseParametersMisc(props);
		parseParametersConnections(props);
		// Any "help" key prints usage and exits, whatever its value.
		if (props.containsKey("help")) {
			printUsage();
			System.exit(0);
		}
	}

	public void printUsage() {
		System.err.println("Audit Trail Extractor Parameters:");
		System.err.println("-sd  (--source-driver) <driver class>       [MANDATORY] : Source JDBC driver to use for connection");
		System.err.println("-sc  (--source-connection) <connect string> [MANDATORY] : Source JDBC connection string");
		System.err.println("-su  (--source-user)                        [MANDATORY] : Source JDBC username");
		System.err.println("-sp  (--source-password)                    [MANDATORY] : Source JDBC password");
		System.err.println("-mh  (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user)                         [MANDATORY] : Mongo DB username");
		System.err.println("-mpw (--mongo-password)                     [MANDATORY] : Mongo DB password");
		System.err.println("-wh  (--where-clause) <SQL clause>          [OPTIONAL]  : SQL where clause identifying sysobjects to extract");
		System.err.println("-ds  (--db-schema)                          [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-scn (--source-connection-name)             [OPTIONAL]  : Connection name with all source DB credential");
		System.err.println("-mcn (--mongo-connection-name)              [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-h   (--help)                               [OPTIONAL]  : Show this text");
	}

	@Override
	public boolean validate() {
		boolean ret = true;

		ret = super.validateMongoDB();
		// validateSourceDB runs even when the Mongo check has already failed; both must pass for
		// true.
		ret = super.validateSourceDB() && ret;

		return ret;
	}

	public void run() {
		MongoClient cm = getMongoClient();
		// Named connections are resolved through the first client before validation, so validate()
		// sees whatever these calls set.
		if (getSourceConnectionName()!=null || getMongoConnectionName()!=null) {
			initSourceConnection(cm);
			initMongoConnection(cm);
		}
		
		if (!validate()) {
			printUsage();
			// The first client is closed here because run returns before the try block that closes
			// it otherwise.
			if (cm != null) closeMongoClient(cm);
			return;
		}
		MongoClient lm = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			lm = getMongoClient();
			MongoDatabase db = lm.getDatabase(getMongoDB());
			// Dropping the database removes every collection from an earlier run; the indexes
			// below are created on the empty collections before loading.
			db.drop();

			MongoCollection<org.bson.Document> loadColl = db.getCollection("load");
			loadColl.createIndex(Indexes.ascending("objId"));

			db.getCollection("dm_audittrail_sp").createIndex(Indexes.ascending("r_object_id"));

			// Timing excludes the drop and index creation and covers driver loading, connecting
			// and the table load.
			long start = System.currentTimeMillis();
			Class.forName(getSourceJdbcDriver());
			conn = DriverManager.getConnection(getSourceJdbcConnection(), getSourceJdbcUsername(), getSourceJdbcPassword());
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			String sql;
			// A null or empty clause loads the whole table; otherwise the clause text is appended
			// after WHERE as given, with getSchema() prepended to the table name without a
			// separator.
			if (getWhereClause() != null && !getWhereClause().equalsIgnoreCase("")) {
				sql = "SELECT * FROM " + getSchema() + "dm_audittrail_sp WHERE " + getWhereClause();
			} else {
				sql = "SELECT * FROM " + getSchema() + "dm_audittrail_sp";
			}
			// The logged query is the final SQL, including the schema prefix and any where clause.
			lgr.info("Query: " + sql);
			
			// The table rows are loaded together with the load collection created above.
			DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dm_audittrail_sp", sql, loadColl);

			closeMongoClient(lm);
			// Cleared after closing so the catch block does not close this client a second time if
			// a later step throws.
			lm = null;

			long end = System.currentTimeMillis();
			System.out.println("Overall time: " + (end - start) + "ms");

			closeMongoClient(cm);

		} catch (Exception e) {
			// Any failure is printed and both Mongo clients are closed; run returns normally, so
			// callers get no error signal.
			e.printStackTrace();
			if (lm != null) closeMongoClient(lm);
			if (cm != null) closeMongoClient(cm);
		} finally {
			// Statement and connection are closed on every path, errors ignored.
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
			}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}

	}

	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
}
