/*
 * Copies user and group rows from a relational source database into a MongoDB database, selecting
 * them with caller-supplied SQL where clauses. Settings come first from an optional properties
 * file named by the options.default system property, then from command-line flags. run checks the
 * Mongo settings, resolves any named connections through a central Mongo client, validates
 * everything, then empties the target database and loads the single-valued and repeating tables
 * for users and groups. The two where-clause fields sit beside the connection settings held by
 * InputParameters, and they decide which loads run.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Indexes;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.mongo.DBtoMongoUtils;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.bson.Document;

public class GroupUserExtractor extends InputParameters {
	
	/**
	 * Raw SQL fragments pasted after WHERE with no escaping; null means the matching user or group
	 * load is skipped.
	 */
	String _userWhereClause;
	String _groupWhereClause;
	
	public GroupUserExtractor() {
		super();
	}
	
	/**
	 * Parsing happens inside the constructor, so bad arguments or a help flag end the process
	 * before main reaches run.
	 */
	public  GroupUserExtractor(String[] args) {
		this.parseParameters(args);
	}
	
	public GroupUserExtractor(Properties props) {
		this.parseParameters(props);
	}
	
	public static void main(String[] args) {
		
		GroupUserExtractor ext = new GroupUserExtractor(args);
		ext.run();		
	}
	
	
	public void parseParameters(String[] args) {
		
		// The file is read before the flags, so a where-clause flag on the command line replaces
		// the file's value, while a clause missing from the flags keeps the file's value.
		String propsFile = System.getProperty("options.default");
		if (propsFile != null) {
			Properties props = PropertyUtility.readFromFile(propsFile);
			parseParameters(props);
		}
		
		try
		{
			parseParametersSourceDB(args);
			parseParametersMongo(args);
			parseParametersConnections(args);
				
			// Flags this loop does not know are ignored here. A value flag given as the last
			// argument makes args[ix] go out of bounds, which lands in the catch below and exits
			// with status 1.
			for (int ix = 0; ix < args.length; ix++) {
	
				if (args[ix].equals("-uwc")  || args[ix].equals("--user-where-clause")) {						
					ix++;
					setUserWhereClause(args[ix]);
				} else if (args[ix].equals("-gwc") || args[ix].equals("--group-where-clause")) {
					ix++;
					setGroupWhereClause(args[ix]);
				} else if (args[ix].equals("-h") || (args[ix].equals("--help") )) {
					this.printUsage();
					System.exit(0);
				}								
			}	
		}
		catch (Exception exc)
		{
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
		}
	}
	
	public void parseParameters(Properties props) {
		parseParametersSourceDB(props);
		parseParametersMongo(props);
		parseParametersConnections(props);
		
		this.setUserWhereClause(props.getProperty("user-where-clause"));
		this.setGroupWhereClause(props.getProperty("group-where-clause"));
		
		// The mere presence of the help key triggers usage and exit, after all other values have
		// been read.
		if (props.containsKey("help")) {
			this.printUsage();
			System.exit(0);								
		}
	}
	
	public void printUsage() {
		System.err.println("Group User Extractor Parameters:");
		System.err.println("-sd (--source-driver) <driver class>       [MANDATORY] : Source JDBC driver to use for connection");
		System.err.println("-sc (--source-connection) <connect string> [MANDATORY] : Source JDBC connection string");
		System.err.println("-su (--source-user)                        [MANDATORY] : Source JDBC username");
		System.err.println("-sp (--source-password)                    [MANDATORY] : Source JDBC password");		
		System.err.println("-mh (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
		System.err.println("-md (--mongo-db)                           [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu (--mongo-user)                         [MANDATORY] : Mongo DB username");
		System.err.println("-mpw (--mongo-password)                    [MANDATORY] : Mongo DB password");
		System.err.println("-uwc (--user-where-clause) <SQL clause>    [OPTIONAL]  : SQL user where clause identifying users to extract");
		System.err.println("-gwc (--group-where-clause)<SQL clause>    [OPTIONAL]  : SQL group where clause identifying groups to extract");
	    System.err.println("-ds  (--db-schema)                         [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-scn (--source-connection-name)            [OPTIONAL]  : Connection name with all source DB credential");
		System.err.println("-mcn (--mongo-connection-name)             [OPTIONAL]  : Connection name with all mongo credential");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");		
	}
	
	private static void printUiUsage() {
		System.err.println("Group User Extractor Parameters:");
		System.err.println("-mh (--mongo-host)                         [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp (--mongo-port)                         [MANDATORY] : Mongo DB Port number");
		System.err.println("-mu (--mongo-user)                         [MANDATORY] : Mongo DB User name");
		System.err.println("-mpa (--mongo-password)                    [MANDATORY] : Mongo DB User password");
		System.err.println("-h (--help)                                [OPTIONAL]  : Show this text");		
	}
	
	
	@Override
	public boolean validate() {
		
		boolean ret = true;
		
		// Both checks always run, since the source check comes before && ret, so every missing
		// setting is reported in one pass.
		ret = this.validateMongoDB();
		ret = this.validateSourceDB() && ret;

	    
		// At least one clause is required; with only one, run loads just that side and prints a
		// notice for the other.
		if (getUserWhereClause() == null && getGroupWhereClause() == null) {
			System.err.println("One of user where clause or group where clause must be provided");
			ret = false;
		}
		
		return ret;
	}	
	
	public void run() 
	{
		// Only the Mongo settings are checked here, because the central Mongo client is needed to
		// look up named connections.
		if (!validateMongoDB())
		{
			this.printUiUsage();
			return;
		}

		MongoClient centralMongo = getMongoClient();
		// Named connections are resolved only when a name was given, and the central client is
		// closed straight after.
		if (getSourceConnectionName()!=null || getMongoConnectionName()!=null)
		{
			initSourceConnection(centralMongo);
			initMongoConnection(centralMongo);
		}
		if (centralMongo != null) centralMongo.close();

		
		// Full validation waits until named connections have had a chance to fill in the source
		// and Mongo settings.
		if (!validate()) {
			printUsage();
			return;
		}
		
		MongoClient m = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			
			m =  MongoDBUtil.getMongoClient(this.getMongoHost(),
				this.getMongoPort(), this.getMongoUser(), this.getMongoPassword());
			
			MongoDatabase db = m.getDatabase(getMongoDB());			
			// Every run wipes the whole target database, so earlier extractions are lost.
			db.drop();	
			
			MongoCollection<Document> loadColl = db.getCollection("load");
			// The user and group single-valued loads both write into this one load collection,
			// indexed on objId.
			loadColl.createIndex(Indexes.ascending("objId"));
	
			long start = System.currentTimeMillis();
			
			conn = this.getSourceDBConnection();
			conn.setAutoCommit(false);
			
			stmt = conn.createStatement();
	
			String userSQLs, userSQLr, groupSQLs, groupSQLr;
			
			if (_userWhereClause != null) {
				// The schema is joined directly to the table name, so it must carry its own
				// separator; with schema "dbo." and clause "user_state = 0" this gives SELECT *
				// FROM dbo.dm_user_sp WHERE user_state = 0.
				userSQLs = "SELECT * FROM " + getSchema() + "dm_user_sp WHERE " + _userWhereClause;
				// Repeating rows are limited by a subquery with the same clause, so only rows
				// whose r_object_id matches a selected single-valued row are copied.
				userSQLr = "SELECT * FROM " + getSchema() + "dm_user_rp WHERE r_object_id IN (SELECT r_object_id FROM " 
						+ getSchema() + "dm_user_sp WHERE " + _userWhereClause + ")";
				
				// Indexes are made before the rows go in, on collections that the drop above left
				// empty.
				db.getCollection("dm_user_sp").createIndex(Indexes.ascending("r_object_id"));
				db.getCollection("dm_user_rp").createIndex(Indexes.ascending("r_object_id"));
				
				DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dm_user_sp", userSQLs, loadColl);
				DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dm_user_rp", userSQLr);		
			}
			else {
				System.out.println("No user selection criteria provided!");
			}
			
			if (_groupWhereClause != null) {
				groupSQLs = "SELECT * FROM " + getSchema() + "dm_group_sp WHERE " + _groupWhereClause;
				groupSQLr = "SELECT * FROM " + getSchema() + "dm_group_rp WHERE r_object_id IN (SELECT r_object_id FROM " 
						+ getSchema() + "dm_group_sp WHERE " + _groupWhereClause + ")";
			
				db.getCollection("dm_group_sp").createIndex(Indexes.ascending("r_object_id"));
				db.getCollection("dm_group_rp").createIndex(Indexes.ascending("r_object_id"));
				
				DBtoMongoUtils.loadTableIntoMongoWithLoad(db, stmt, "dm_group_sp", groupSQLs,loadColl);
				DBtoMongoUtils.loadTableIntoMongo(db, stmt, "dm_group_rp", groupSQLr);			
			}
			else {
				System.out.println("No group selection criteria provided!");
			}
		
			m.close();
	
			long end = System.currentTimeMillis();
			System.out.println("Overall time: " + (end - start) + "ms");
		} catch (Exception e) {
			// A failure stops the remaining loads; rows already copied stay in Mongo.
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing the statement does not stop the
			// connection or the Mongo client from closing.
			try {
				if (stmt != null) stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (m != null) m.close();
		}
	}

	public String getUserWhereClause() {
		return _userWhereClause;
	}

	public void setUserWhereClause(String _userWhereClause) {
		this._userWhereClause = _userWhereClause;
	}

	public String getGroupWhereClause() {
		return _groupWhereClause;
	}

	public void setGroupWhereClause(String _groupWhereClause) {
		this._groupWhereClause = _groupWhereClause;
	}

	@Override
	public String decryptPassword(String pass) {
		return EncryptionUtils.decryptPassword(pass);
	}
}
