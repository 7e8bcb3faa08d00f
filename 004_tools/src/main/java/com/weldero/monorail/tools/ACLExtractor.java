/*
 * Copies the ACL tables dm_acl_sp and dm_acl_rp from a JDBC source into a MongoDB database that is
 * dropped first, then adds one load entry for the docbase owner. Options come first from a
 * properties file named by the options.default system property, then from the command line,
 * through the inherited InputParameters parsers. main builds the object from args and calls run.
 * run resolves named connections, validates, recreates the database with its indexes, builds the
 * two queries from the optional where clause and schema prefix, and hands them to DBtoMongoUtils.
 * Mongo clients are closed in the try and catch paths, JDBC objects in finally.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.mongo.DBtoMongoUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.bson.Document;

public class ACLExtractor extends InputParameters {

	public ACLExtractor() {
	}

	public ACLExtractor(String[] args) {
		parseParameters(args);
	}

	public ACLExtractor(Properties props) {
		parseParameters(props);
	}

	public static void main(String[] args) {
		ACLExtractor ext = new ACLExtractor(args);
		ext.run();
	}

	public void parseParameters(String[] args) {

		// A defaults file named by -Doptions.default is read first, so the command-line parsers
		// below run after it.
		String propsFile = System.getProperty("options.default");
		if (propsFile != null) {
			parseParameters(PropertyUtility.readFromFile(propsFile));
		}

		// Parse parameters.
		parseParametersSourceDB(args);
		parseParametersMongo(args);
		parseParametersMisc(args);
		parseParametersConnections(args);

		// Help is checked only after every other option has been parsed; -h or --help anywhere in
		// args prints usage and exits with status 0.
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

		// Any "help" key triggers usage and exit, whatever its value.
		if (props.containsKey("help")) {
			printUsage();
			System.exit(0);
		}
	}

	public void printUsage() {
		System.err.println("ACL Extractor Parameters:");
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
		// validateSourceDB is evaluated before the &&, so it still runs when the Mongo check
		// failed; the result is true only if both checks pass.
		ret = super.validateSourceDB() && ret;

		return ret;
	}

	public void run() {
		MongoClient cm = getMongoClient();
		// Named connections are resolved through the first client before validate(), so validation
		// sees whatever these calls set.
		if (getSourceConnectionName()!=null || getMongoConnectionName()!=null) {
			initSourceConnection(cm);
			initMongoConnection(cm);
		}
			
		if (!validate()) {
			printUsage();
			closeMongoClient(cm);
			return;
		}
		MongoClient lm = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			lm = getMongoClient();
			MongoDatabase db = lm.getDatabase(getMongoDB());
			// The whole target database is dropped on every run, so data from an earlier
			// extraction is gone; the indexes are then created on the empty collections before any
			// rows are loaded.
			db.drop();

			MongoCollection<org.bson.Document> loadColl = db
					.getCollection("load");
			loadColl.createIndex(Indexes.ascending("objId"));

			db.getCollection("dm_acl_sp").createIndex(Indexes.ascending("r_object_id"));
			db.getCollection("dm_acl_rp").createIndex(Indexes.ascending("r_object_id"));

			// Timing starts after the drop and index creation, so the reported overall time covers
			// driver loading, the JDBC connection and both table loads.
			long start = System.currentTimeMillis();
			Class.forName(getSourceJdbcDriver());
			conn = DriverManager.getConnection(getSourceJdbcConnection(), getSourceJdbcUsername(),
					getSourceJdbcPassword());
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			String sql, sqlr;
			// getSchema() is prepended with no separator, so it must carry its own, e.g. "dbo."
			// gives dbo.dm_acl_sp. With a where clause, the dm_acl_rp query keeps only rows whose
			// r_object_id belongs to a selected dm_acl_sp row, so both collections cover the same
			// ACLs; a null or empty clause selects both tables whole.
			if (getWhereClause() != null && !getWhereClause().equalsIgnoreCase("")) {
				sql = "SELECT * FROM " + getSchema() + "dm_acl_sp WHERE " + getWhereClause();
				sqlr = "SELECT * FROM " + getSchema() + "dm_acl_rp WHERE r_object_id IN (SELECT r_object_id FROM " + getSchema() + "dm_acl_sp WHERE " + getWhereClause() + ")";
			} else {
				sql = "SELECT * FROM " + getSchema() + "dm_acl_sp";
				sqlr = "SELECT * FROM " + getSchema() + "dm_acl_rp";
			}
			// Only the dm_acl_sp rows go through the variant that is also given the load
			// collection; dm_acl_rp rows are loaded without it.
			DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dm_acl_sp", sql, loadColl);

			DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dm_acl_rp", sqlr);

			// Only the first row of dm_docbase_config_sp is used; if the query returns none, no
			// owner entry is added to load.
			ResultSet rs = stmt.executeQuery("SELECT owner_name FROM " + getSchema() + "dm_docbase_config_sp");
			if (rs.next()) {
				Document dbo = new Document();
				dbo.put("type", "*dm_dbo");
				dbo.put("type", "*dm_dbo");
				dbo.put("objId", rs.getString("owner_name"));
				// The owner entry starts as newObjId "unassigned" with status "extracted", keyed
				// by the owner name in objId.
				dbo.put("newObjId", "unassigned");
				dbo.put("status", "extracted");
				db.getCollection("load").insertOne(dbo);
			}
			rs.close();

			closeMongoClient(lm);

			long end = System.currentTimeMillis();
			System.out.println("Overall time: " + (end - start) + "ms");

			closeMongoClient(cm);

		} catch (Exception e) {
			e.printStackTrace();
			if (lm != null) {
				closeMongoClient(lm);
			}
			closeMongoClient(cm);
		} finally {
			// JDBC resources are closed on every path, statement before connection; close errors
			// are swallowed so nothing escapes run.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignore) {
			}
		}

	}

}
