/*
 * Copies the rows returned by a query on one source JDBC table, optionally filtered by a where
 * clause, into a Mongo collection named "regtable." plus the table name. The constructor parses
 * the source database, Mongo and miscellaneous options with the inherited parsers. run() validates
 * them, opens the JDBC connection with the decrypted source password, prepares Mongo, and streams
 * the result set through write(), which turns each row into a document. Documents collect in the
 * shared writes list and are flushed with unordered bulk writes every batch-size rows, plus once
 * more for any remainder.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;
import com.weldero.monorail.api.util.MongoDBUtil;
import com.weldero.monorail.commons.InputParameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * Table Migrator.
 * Class for loading tables from source database to Mongo DB .
 */
public class TableMigrator extends InputParameters {

	private static final Logger lgr = LogManager.getLogger(TableMigrator.class);
	/**
	 * When this system property equals TRUE in any letter case, toString prints the source
	 * password instead of a mask.
	 */
	private static final String SHOW_PASSWORD = "show.password"; //-Dshow.password=TRUE
	private Connection _conn = null;
	private MongoDatabase _mdb = null;
	private MongoCollection<Document> _coll;
	/**
	 * Pending inserts shared by write() and run(). run() clears the list after each bulk write so
	 * the next batch starts empty.
	 */
	List<WriteModel<Document>> writes = new ArrayList<WriteModel<Document>>();
	private static String CONNECTION_SUCCESSFUL = "DataBase Connection successful";
	/**
	 * Contructor.
	 * 
	 * @param args	String array of input
	 *            	parameters from command line.
	 */
	public TableMigrator(String[] args) 
	{
		this.parseParameter(args);
	}

	/*
	 * parse all parameters
	 */
	private void parseParameter(String[] args) {
		super.parseParametersSourceDB(args);
		super.parseParametersMongo(args);
		super.parseParametersMisc(args);
	}

	/*
	 * Validate against table name.
	 */
	@Override
	public boolean validate() {
		boolean ret = true;
		// ret takes the inherited result first; the table-name check can then only turn it false,
		// never back to true.
		ret=super.validate();
		if (this.getTableName() == null) {
			System.err.println("Table name must be provided");
			ret = false;
		}
		return ret;
	}

	public static void main(String[] args) {
		TableMigrator tool = new TableMigrator(args);

		tool.run();
	}

	protected void printUsage() {
		System.err.println("Table Migrator Parameters:");
		System.err.println("-sd  (--Source-driver) <driver class>         [MANDATORY] : Source JDBC driver to use for connection.");
		System.err.println("-sc  (--Source-connection) <connect string>   [MANDATORY] : Source JDBC connection string.");
		System.err.println("-su  (--Source-user) <username>               [MANDATORY] : Source docbase owner username.");
		System.err.println("-sp  (--Source-password) <password>           [MANDATORY] : Source docbase owner password.");
		System.err.println("-mh  (--mongo-host)                           [MANDATORY] : Mongo DB Hostname");
		System.err.println("-mp  (--mongo-port)                           [MANDATORY] : Mongo DB Port number");
		System.err.println("-md  (--mongo-db)                             [MANDATORY] : Mongo DB Database name");
		System.err.println("-mu  (--mongo-user)                           [MANDATORY] : Mongo DB User name");
		System.err.println("-mpa (--mongo-password)                       [MANDATORY] : Mongo DB User password");
		System.err.println("-tn  (--table-name) <table name>              [MANDATORY] : Table name");
		System.err.println("-bs  (--batch-size) <number>                  [OPTIONAL]  : Size of a batch. Default Size is 2000.");
		System.err.println("-ds  (--db-schema)                            [OPTIONAL]  : dbSchema to connect with db");
		System.err.println("-wh  (--where-clause)                         [OPTIONAL]  : where clause");
		System.err.println("-h   (--help)                                 [OPTIONAL]  : To view this help.");
	}
	
	/*
	 * to string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("\nJDBC Info:");
		sb.append("\n +--- Driver Name: " + this.getSourceJdbcDriver());
		sb.append("\n +--- Connection String: "	+ this.getSourceJdbcConnection());
		sb.append("\n +--- Username: " + this.getSourceJdbcUsername());
		sb.append("\n +--- Schema: " + this.getSchema());
    if ("TRUE".equalsIgnoreCase(System.getProperty(SHOW_PASSWORD)))
    {
    	sb.append("\n +--- Password: " + this.getSourceJdbcPassword());
    }
    else
    {
      sb.append("\n +--- Password: *****");
    }
    sb.append("\n");

    sb.append("\nProcess options:");
	sb.append("\n +--- Table name: " + this.getTableName());
	sb.append("\n +--- Where Clause: " + this.getWhereClause());
	sb.append("\n +--- Batch Size: " + this.getBatchSize());
	sb.append("\n");

	return sb.toString();
	}
	
	/*
	 * run the Table Migrator 
	 */
	private void run() 
	{
		
		// On a validation failure the usage text is printed and no database is contacted.
		if (validate() == false) {
			printUsage();
			return;
		}
		printParam();
		long startTime = System.currentTimeMillis();
		try {
			
			Class.forName(this.getSourceJdbcDriver());
			_conn = DriverManager.getConnection(this.getSourceJdbcConnection(),
					this.getSourceJdbcUsername(),decryptPassword(this.getSourceJdbcPassword()));
			_conn.setAutoCommit(false);
			
			initMongoDb();
			lgr.info(CONNECTION_SUCCESSFUL);
			ResultSet rs = getResultSet();
	
			int count = 0;
			long total = 0;
			// count tracks the current batch and total tracks all rows. With a batch size of 2000
			// and 4500 rows, flushes happen at rows 2000 and 4000, count resets each time, and the
			// block below writes the last 500.
			while (rs.next()) {
				write(rs);
				count++;
				total++;
				if(count >= this.getBatchSize()){
					_coll.bulkWrite(writes,new BulkWriteOptions().ordered(false));
			    	lgr.info("Total rows inserted : " +total);
			        writes.clear();
			        count = 0;
				}
			}
			
			// Skipped when the row count is an exact multiple of the batch size, because the loop
			// has already flushed everything.
			if(count != 0)
			{
				_coll.bulkWrite(writes,new BulkWriteOptions().ordered(false));
				writes.clear();
				lgr.info("Total rows inserted : " +total);
			}
			
			rs.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			lgr.error("Table Migration failed", e);
			// Returning here skips the timing log, but the finally block still closes the JDBC
			// connection.
			return;
		}finally
		{
			try {
				if (_conn != null) {
					if (!_conn.isClosed())
						_conn.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
		}
		long endTime = System.currentTimeMillis();
		lgr.info("Final complete: " + (endTime - startTime) + "ms");
		lgr.info("Table Migration Compelete");
		
	}

	/*
	 * get result set 
	 */
	public ResultSet getResultSet() throws SQLException
	{
		Statement stmt= null;

		stmt = _conn.createStatement();
		
		// The schema text is joined to the table name with nothing between them, and the
		// where-clause text is appended verbatim after a single space.
		String sqlStore = "select * from "
				+ getSchema() + this.getTableName()+ " " + this.getWhereClause();
		lgr.info("Select query: " + sqlStore);		
		ResultSet rs = stmt.executeQuery(sqlStore);
		
		// The fetch size matches the batch size, so the driver is asked to fetch rows in chunks
		// the same size as each flush.
		rs.setFetchSize(this.getBatchSize());
		
		return rs;

		
	}
	
    /*
     * Initialize Mongo DB connection 
     */
    private void initMongoDb()
    {    	
    	MongoClient _mongoClient = MongoDBUtil.getMongoClient(this.getMongoHost(), this.getMongoPort(), this.getMongoUser(), this.getMongoPassword());
    	_mdb = _mongoClient.getDatabase(this.getMongoDB());
        // The whole database is dropped before the collection is fetched, so every collection in
        // it is removed at the start of each run, not only this table's.
        _mdb.drop();
        _coll = _mdb.getCollection("regtable." + this.getTableName());
    }
	
	/*
	 * Write result set item into a DB document
	 */
	public void write(ResultSet rs) throws SQLException 
	{
		Document dbo = new Document();
		// A new formatter is created for each row; timestamps become text such as "2020/01/31
		// 13:05:00".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		int cc = rs.getMetaData().getColumnCount();
		for (int i = 1; i <= cc; i++) 
		{
			// only for date, other columns simply return values
			String colName = rs.getMetaData().getColumnName(i);
			if (rs.getMetaData().getColumnType(i) == Types.TIMESTAMP) 
			{
				String rowValue = rs.getString(colName);
				// Null, empty or literal "null" values are stored unchanged instead of being
				// parsed as timestamps.
				if (rowValue == null || rowValue.equalsIgnoreCase("") || rowValue.equalsIgnoreCase("null")) 
				{
					dbo.put(colName.toLowerCase(), rowValue);
				} 
				else 
				{
					dbo.put(colName.toLowerCase(),	formatter.format(rs.getTimestamp(colName)));
				}
			} 
			else 
			{
				// All other column types are stored as strings from getString, so numeric columns
				// arrive in Mongo as text. Keys are the lowercased column names.
				dbo.put(colName.toLowerCase(), rs.getString(colName));
			}
		}
		// The document is only queued here; run() sends it with the next bulk write.
		writes.add( new InsertOneModel<Document>(dbo));
		
		
	}

}
