/*
 * Rewrites object-ID references in a target database so that IDs from other docbases point at
 * their replacements. A properties file lists table.column fields, each with a named lookup from
 * DatabaseIDLookupSet and an optional ignore list. run reads the target's docbase ID and, for each
 * field, selects the distinct values whose characters 2–7 differ from it. It maps each value
 * through the field's lookup and collects UpdateRequests. Only after every field is scanned are
 * the UPDATE statements executed, written to a script file, or both, with a commit every batchSize
 * statements.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.commons.InputParameters;
import com.weldero.monorail.repositorytools.idlookups.DatabaseIDLookupSet;
import com.weldero.monorail.repositorytools.idlookups.IIDLookup;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RefUpdateTool extends InputParameters
{
    public final Logger LOGGER = LogManager.getLogger(this.getClass());
	/**
	 * One configured column: its table and field names, the lookup that maps its old IDs to new
	 * ones, and an optional pipe-separated list of values to leave untouched.
	 */
	private class DBField
	{
		private String tableName;
		private String fieldName;
		private String ignoreList;
		private IIDLookup lkup;
		
		private DBField(String t, String f)
		{	setTableName(t);
			setFieldName(f);
		}
		
		/**
		 * Splits at the last dot, e.g. "s.orders.cust_id" gives table "s.orders" and field
		 * "cust_id"; with no dot, lastIndexOf returns -1 and substring throws.
		 */
		private DBField(String tf)
		{
			int i = tf.lastIndexOf(".");
			setTableName(tf.substring(0,i));
			setFieldName(tf.substring(i+1));
		}
		
		private DBField(String t, String f, IIDLookup lkup)
		{	setTableName(t);
			setFieldName(f);
			setLookup(lkup);
		}
			
		/**
		 * Splits at the first dot, e.g. "s.orders.cust_id" gives table "s" and field
		 * "orders.cust_id".
		 */
		private DBField(String tf, IIDLookup lkup)
			{
				int i = tf.indexOf(".");
				setTableName(tf.substring(0,i));
				setFieldName(tf.substring(i+1));
				setLookup(lkup);
			}
		
		private String getTableName()
			{	return tableName;
			}
		
		private void setTableName(String tableName)
			{	this.tableName = tableName;
			}
		
		private String getFieldName()
			{	return fieldName;
			}
		
		private void setFieldName(String fieldName)
			{	this.fieldName = fieldName;
			}
		
		private void setLookup(IIDLookup lkup)
			{	this.lkup = lkup;
			}
		
		private IIDLookup getLookup()
			{	return lkup;
			}
		
		public String getIgnoreList() {
			return ignoreList;
		}

		public void setIgnoreList(String ignoreList) {
			this.ignoreList = ignoreList;
		}
		
	}
	
	/**
	 * Holds the fields read from the config file, in the order of their numeric index.
	 */
	private class RefUpdateConfig
	{
		ArrayList<DBField> fields = new ArrayList<DBField>();
		
		private RefUpdateConfig(String s, DatabaseIDLookupSet lookupSet) throws Exception
			{
				readConfig(s, lookupSet);
			}
		
		private RefUpdateConfig(Properties p, DatabaseIDLookupSet lookupSet)
		{
				readConfig(p, lookupSet);
		}
		
		private void readConfig(String s, DatabaseIDLookupSet lookupSet) throws Exception
			{
				Properties p = new Properties();
				PropertyUtility.loadFrom(p, new File(s));
				
				readConfig(p, lookupSet);
			}
		
		private void readConfig(Properties p, DatabaseIDLookupSet lookupSet)
		{
				// Expects the keys field.count, field.N, field.N.lookup and an optional
				// field.N.ignoreList for N from 0 to count-1; e.g. field.count=2 reads field.0 and
				// field.1. A missing count makes parseInt throw NumberFormatException.
				int fc = Integer.parseInt(p.getProperty("field.count"));

				for (int i=0;i<fc;i++)
					{
						// Uses the last-dot constructor, so the table part may carry a schema
						// prefix.
						DBField thisField = new DBField(p.getProperty("field." + i));
						thisField.setLookup(lookupSet.getLookupForName(p.getProperty("field." + i + ".lookup")));
						thisField.setIgnoreList(p.getProperty("field." + i + ".ignoreList"));
						fields.add(thisField);
					}
			}		
		
		private int getFieldCount()
			{	return fields.size();
			}
		
		private List<DBField> getFields()
			{
				return fields;
			}
	}
	
	/**
	 * One pending change: replace oldID with newID in one column, in every row that holds it.
	 */
	private class UpdateRequest
	{
		private DBField field;
		private String oldID;
		private String newID;
		
		UpdateRequest(DBField f, String oid, String nid)
		{
			setDBField(f);
			setOldID(oid);
			setNewID(nid);
		}
		
		public String getNewID() {
			return newID;
		}

		public void setNewID(String newID) {
			this.newID = newID;
		}

		public String getOldID() {
			return oldID;
		}

		public void setOldID(String oldID) {
			this.oldID = oldID;
		}

		public void setDBField(DBField f)
		{	field = f;
		}

		public String getTableName()
		{	return field==null?null:field.tableName;
		}
		
		public String getFieldName()
		{	return field==null?null:field.fieldName;
		}
		
		/**
		 * Builds one statement for all rows holding the old value, with both values passed through
		 * quote. E.g. table orders, field cust_id, old O'Neil, new B gives UPDATE orders SET
		 * cust_id = 'B' WHERE cust_id = 'O''Neil'.
		 */
		public String getSQL()
		{	if (field!=null)
			{	StringBuffer sb = new StringBuffer();
				sb.append("UPDATE " + getTableName() + " SET " + getFieldName() + " = '" + quote(newID) + "' WHERE " + getFieldName() + " = '" + quote(oldID) + "'");
				
				return sb.toString();
			}
			else
			{	return null;
			}
		}

		// Escapes single quotes for use inside a SQL string literal
		private String quote(String value)
		{	return value==null?null:value.replace("'", "''");
		}
	}
	
	/**
	 * Compared case-insensitively by isOutputFormatOracle; any other format value selects the
	 * GO-separated style.
	 */
	public static final String ORACLE_FORMAT = "oracle";
	
  	private String _outputScript = null;
	private String _idLookup;
	/**
	 * -1 means no intermediate commits: run commits once, after the last statement.
	 */
	private int batchSize = -1;
	private boolean bRunNow = false;
	/**
	 * Default config name, kept by parseParameters(Properties) when the file has no config key.
	 */
	private String _config = "RefUpdateConfig.properties";
	private String _outputFormat = ORACLE_FORMAT;

	Logger lgr = LogManager.getLogger(this.getClass());
	
	public RefUpdateTool() {}
	
	public RefUpdateTool(String[] args)
	{
		parseParameters(args);
	}
	
	public RefUpdateTool(Properties args)
	{
		parseParameters(args);
	}
	
	public static void main(String[] args)
	{	
		RefUpdateTool rut = new RefUpdateTool(args);
		
		rut.run();
	}
	
	/**
	 * Reads the defaults file first, then the inherited target-database, Mongo and connection
	 * parsers, then this class's flags; later sources overwrite earlier ones.
	 */
	public void parseParameters(String[] args)
	{
		// Retrieve parameters from configuration, if applicable
		String propsFile = System.getProperty("options.default");
		if (propsFile != null)
		{
			Properties props = PropertyUtility.readFromFile(propsFile);
			parseParameters(props);
		}
		
		// Override any defaults with command-line parameters, if present
		try
		{
			parseParametersTargetDB(args);
			parseParametersMongo(args);
            parseParametersConnections(args);

			// Flags handled by the inherited parsers, and any unknown ones, are skipped here. -r
			// takes no value, and every other value flag consumes the next element.
			for (int ix = 0; ix < args.length; ix++)
			{
				if (args[ix].equals("-id") || args[ix].equals("--id-lookup"))
				{
					setIDLookup(args[++ix]);
				}
				else if (args[ix].equals("-c") || args[ix].equals("--config"))
				{
					setConfig(args[++ix]);
				}
				else if (args[ix].equals("-os") || args[ix].equals("--output-script"))
				{
					setOutputScript(args[++ix]);
				}
				else if (args[ix].equals("-of") || args[ix].equals("--output-format"))
				{
					setOutputFormat(args[++ix]);
				}
				else if (args[ix].equals("-b") || args[ix].equals("--batch-size"))
				{
					setBatchSize(args[++ix]);
				}
				else if (args[ix].equals("-r") || args[ix].equals("--run-now"))
				{
					setRunNow(true);
				}
				else if (args[ix].equals("-h") || args[ix].equals("--help"))
				{
					// Help ends the JVM with status 0 right after printing, before any validation.
					printUsage();
					System.exit(0);
				}
			} // For-loop
		}
		catch (Exception exc)
		{
			// Triggered by, for example, a value flag given as the last argument.
			System.err.println("ERROR: Invalid parameters");
			System.exit(1);
			
			printUsage();
		}
		
	} // end of parseParameters

	/**
	 * Absent id-lookup and output-script keys set those to null; absent config and output-format
	 * keys keep their defaults. run-now and help act on key presence alone, whatever their value.
	 */
	public void parseParameters(Properties props)
	{

		parseParameterTargetDB(props);
        parseParametersMongo(props);
        parseParametersConnections(props);
		setIDLookup(props.getProperty("id-lookup"));
		setConfig(props.getProperty("config", _config));
		setOutputScript(props.getProperty("output-script"));
		setOutputFormat(props.getProperty("output-format", _outputFormat));

		String batchSize = props.getProperty("batch-size");
		// An unparsable value is logged by setBatchSize(String) and leaves batchSize unchanged.
		if (batchSize!=null)
		{	setBatchSize(batchSize);
		}
		
		if (props.containsKey("run-now"))
		{
			setRunNow(true);
		}
        
		if (props.containsKey("help"))
		{
		    printUsage();
		    System.exit(0);
		}
	}
	
	public void printUsage()
	{
		System.err.println("RefUpdateTool Parameters:");
		System.err.println("-td (--target-driver) <driver class>       [MANDATORY] : Target JDBC driver to use for connection");
		System.err.println("-tc (--target-connection) <connect string> [MANDATORY] : Target JDBC connection string");
		System.err.println("-tu (--target-user) <username>             [MANDATORY] : Target JDBC username");
		System.err.println("-tp (--target-password) <password>         [MANDATORY] : Target JDBC password");
        System.err.println("-tcn (--target-connection-name)            [OPTIONAL]  : Connection name with all target credential");
        System.err.println("-mh  (--mongo-host) <hostname>             [MANDATORY] : Mongo DB Hostname");
        System.err.println("-mp  (--mongo-port) <port number>          [MANDATORY] : Mongo DB Port number");
        System.err.println("-mu  (--mongo-user) <username>             [MANDATORY] : Mongo DB Username");
        System.err.println("-mpw (--mongo-password) <password>         [MANDATORY] : Mongo DB Password");
        System.err.println("-mcn (--mongo-connection-name)         \t   [OPTIONAL]  : Connection name with all mongo credential");

		System.err.println("-id (--id-lookup) <id config file>         [OPTIONAL]  : Defines source of old/new ID lookup (if omitted, use config file");
		System.err.println("-os (--output-script) <script filename>    [OPTIONAL]  : Filename to use for script output");
		System.err.println("-of (--output-format) <script format>      [OPTIONAL]  : Format to use for output format. By default oracle is used.");
		System.err.println("-c  (--config) <config file>               [MANDATORY] : Custom config used for tables with ID fields");
		System.err.println("-b  (--batch)                              [OPTIONAL]  : Size of batch to write into Mongo (if absent, individual rows are written)");
        System.err.println("-ds  (--db-schema)                         [OPTIONAL]  : DB schema to be added to the tables.");
		System.err.println("-r  (--run-now)                            [OPTIONAL}  : To run the script");
		System.err.println("-h  (--help)                               [OPTIONAL]  : Show this text");
	}
	
	/**
	 * Starts from the inherited target-database check and adds this class's own failures,
	 * reporting each one. When no ID-lookup file was given, it defaults to the config file, so one
	 * properties file can hold both field and lookup settings. At least one output is required: a
	 * script file, immediate execution, or both.
	 */
	@Override
	public boolean validate()
	{
        boolean ret = true;
        ret = validateTargetDB();

		if (_config==null)
		{	System.err.println("Configuration file must be provided!");
			ret = false;
		}

		if (_idLookup==null)
		{	_idLookup = _config;
		}
		
		if (_outputScript==null && !bRunNow)
		{	System.err.println("Either a script name must be provided, or the \"--run-now\" parameter");
			ret = false;
		}

		return ret;
	}

    /**
     * Checks only the Mongo settings and reports each missing one; a port of -1 counts as not
     * provided. run calls it only when a target connection name was given.
     */
    public boolean validateUI()
    {
        boolean ret = true;
        
        if (this.getMongoHost() == null)
        {
            System.err.println("Mongo DB Hostname must be provided!");
            ret = false;
        }
        
        if (this.getMongoPort()== -1)
        {
            System.err.println("Mongo DB Port number must be provided!");
            ret = false;
        }
        
        if (this.getMongoUser() == null)
        {
            System.err.println("Mongo DB Admin username must be provided!");
            ret = false;
        }
        
        if (this.getMongoPassword() == null)
        {
            System.err.println("Mongo DB Admin password must be provided!");
            ret = false;
        }
        
        return ret;
    }

	public void run()
	{
	    MongoClient centralMongo = null; 
	    
        // With a connection name, the target credentials are resolved through Mongo first. The
        // client is closed right after initTargetConnection, so nothing later uses it.
        if (this.getTargetConnectionName() != null)
        {
            if (!validateUI())
            {
                printUsage();
                return;
            }
            else
            {
                centralMongo = getMongoClient();
                initTargetConnection(centralMongo);
                if (centralMongo != null) centralMongo.close();
            }
        }

		if (validate())
		{
			FileWriter scriptWriter = null;
			Connection conn = null;
			try
			{
				conn = getTargetDBConnection();
                // With READ_COMMITTED and manual commit, the updates take effect only when run
                // commits them; on an exception the finally block rolls back whatever is still
                // uncommitted.
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				
				// Turn-off auto-commit, since we do that at batch size increments
				conn.setAutoCommit(false);         
								
				Statement stmt = conn.createStatement();
                
                // The first row of this table gives the target's own object ID, from which the
                // docbase ID is cut.
                ResultSet rs = stmt.executeQuery("SELECT r_object_id AS id FROM dm_docbase_config_sp");
                if (rs.next())
                {
                    // The docbase ID is characters 2-7 of the 16-character Documentum object ID
                    String docbaseID = rs.getString("id").substring(2, 8);
                    rs.close();
                    stmt.close();
                    
                    // The file is created, or truncated if it exists, only after the docbase ID is
                    // known.
                    if (hasOutputScript()) { scriptWriter = new FileWriter(getOutputScript()); }
                
                    // In SQL LIKE each underscore matches exactly one character, so NOT LIKE keeps
                    // values whose characters 2–7 differ from docbaseID or whose length is not 16.
                    // Values already belonging to the target are skipped, and NULL values never
                    // match either way, so they are not returned.
                    String pattern = "__" + docbaseID + "________"; // 16 chars, e.g.  __030a63________
                    
                    lgr.info("Docbase ID pattern: "+pattern);
                    Properties lookupConfig = new Properties();                    
                    // Loaded from the ID-lookup file, which validate set to the config file when
                    // none was given.
                    PropertyUtility.loadFrom(lookupConfig, getIDLookup());
                    
                    DatabaseIDLookupSet lkups = new DatabaseIDLookupSet(lookupConfig, getTargetJdbcDriver(), getTargetJdbcConnection(), getTargetJdbcUsername(), getTargetJdbcPassword());

                    // Reads the config file as field definitions and binds each field to its named
                    // lookup in lkups.
                    RefUpdateConfig rfc = new RefUpdateConfig(_config, lkups);
                
                    List<UpdateRequest> reqs = new ArrayList<UpdateRequest>();
                
                    
                    // All fields are scanned and all requests collected before any UPDATE runs, so
                    // every SELECT sees the tables as they were before this run changed them.
                    for (DBField thisField:rfc.getFields())
                    {
                    	
                    	boolean ignoreFlag = false;
                    	String[] ignoreList = null;
                    	// Split once per field. The pipe is escaped because split takes a regular
                    	// expression, e.g. "A|B" gives {"A","B"}.
                    	if(thisField.getIgnoreList() != null && !thisField.getIgnoreList().equalsIgnoreCase(""))
                    	{
                    		ignoreList = thisField.getIgnoreList().split("\\|");
                    	}
                        
                        // Get the distinct IDs not belonging to the target docbase
                        String idListSQL = "SELECT distinct " + thisField.getFieldName() + " AS oldid FROM " + thisField.getTableName() + " WHERE " + thisField.getFieldName() + " NOT LIKE '" + pattern + "'";
                                                                                      
                        Statement idListStmt = conn.createStatement();
                        ResultSet idListRS = idListStmt.executeQuery(idListSQL);
                                                       
                        IIDLookup thisLookup = thisField.getLookup();
                        // Iterate through each row
                        while (idListRS.next())
                        {
                            String oldID = idListRS.getString("oldid");
                            ignoreFlag = false;
                           
                            //check if any ids to be ignored.
                            if(thisField.getIgnoreList() != null && !thisField.getIgnoreList().equalsIgnoreCase(""))
                            {	
                            	
                            	// Exact, case-sensitive comparison against each ignore entry.
                            	for(int index = 0; index < ignoreList.length; index++)
                            	{
                            		if(oldID.equals(ignoreList[index]))
                            		{
                            			ignoreFlag = true;
                            			break;
                            		}
                            		
                            	
                            	}
                            }
                            
                            if(!ignoreFlag)
                            {
                            	if (LOGGER.isDebugEnabled())
                            	{	LOGGER.debug("Update required for: " + oldID,null,null);
                            	}
                                String newID = thisLookup.getNewIDforOldID(oldID);
                            
                            	// An ID with no mapping is logged and left unchanged in the table.
                            	if (newID == null)
                            	{
                            		lgr.info(thisLookup.getNotFoundMessage(oldID, true));
                            		// Just continue the loop
                            		continue;
                            	}
                            
                            	reqs.add(new UpdateRequest(thisField, oldID, newID));
                            }
                        } // while ID list results found
                        
                        // Clean-up
                        idListRS.close();
                        idListStmt.close();
                    
                    }
                
                    // One statement object is reused for every UPDATE; with run-now off it is
                    // created but never executed.
                    Statement updStmt = conn.createStatement();
                
                    lgr.info("Field count: " + rfc.getFieldCount());
                    lgr.info("UpdateRequests count: " + reqs.size());
                    
                    int updateCount = 0;
                    for (UpdateRequest thisRequest:reqs)
                    {
                        String sql = thisRequest.getSQL();
                        if (bRunNow)
                        {	int r = updStmt.executeUpdate(sql);
                            lgr.info("Updated executed for " + thisRequest.getOldID() + " -> " + thisRequest.getNewID() + " r=" + r);
                        }
                    
                        if (_outputScript!=null)
                        {	scriptWriter.write(formatSQLQuery(sql));
                        }
                        
                        updateCount++;
                        
                        // Batch boundary: with batchSize 3 and 7 requests, this commits after the
                        // 3rd and the 6th, and the block below commits the 7th. With batchSize -1
                        // or 0, updateCount is at least 1 after the increment and never equals
                        // batchSize, so no commit happens here.
                        if (updateCount==batchSize)
                        {   if (bRunNow){
                            conn.commit();
                            }
                            if (_outputScript!=null){
                            	scriptWriter.write(formatCommitCommand());
                            }
                            updateCount = 0;
                        }
                    } // for each UpdateRequest
                
                    // Closes the last partial batch. With batchSize -1 it always commits, even
                    // when no requests were found; a final batch that was full (e.g. 6 of 6 at
                    // size 3) was already committed above and is skipped.
                    if (batchSize==-1 || updateCount!=0)
                    {   if(bRunNow){
                        conn.commit();
                        }
                        if(_outputScript!=null){
                        scriptWriter.write(formatCommitCommand());
                        }
                    }
                
                    if (_outputScript!=null)
                    {	
                        // Closed here and again in finally; closing an already closed writer has
                        // no further effect.
                        scriptWriter.close();
                    } 
                } else {
                    rs.close();
                    stmt.close();
                    // Sends the run to the catch block below when the config table returned no
                    // row.
                    throw new Exception("Cannot determine target docbase ID");
                }               
			}
			catch (Exception exc)
			{
				// Errors are printed, not rethrown, so main returns normally whatever happened.
				exc.printStackTrace();
			}
			finally
			{
				if (scriptWriter != null)
				{	try { scriptWriter.close(); } catch (Exception e) { e.printStackTrace(); }
				}
				// Rollback discards everything after the last commit, so a failure mid-run leaves
				// only whole committed batches applied; after a successful run nothing remains to
				// undo.
				if (conn != null)
				{	try { conn.rollback(); } catch (Exception e) { e.printStackTrace(); }
					try { conn.close(); } catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
		else
		{	printUsage();
		}
		
	} // end of run

	/**
	 * Ends one statement: the Oracle style appends a semicolon, and the other style puts GO on its
	 * own line. Both use CRLF line endings.
	 */
	private String formatSQLQuery(String qry)
	{	if (isOutputFormatOracle())
		{	return qry + ";\r\n";
		}
		else
		{	return qry + "\r\nGO\r\n"; 
		}		
	}
	
	/**
	 * Only the letter case of the commit keyword differs between the two formats.
	 */
	private String formatCommitCommand()
	{	if (isOutputFormatOracle())
		{	return "COMMIT;\r\n";
		}
		else
		{	return "commit;\r\n";
		}		
	}
	
	public String getIDLookup() {
		return _idLookup;
	}

	public void setIDLookup(String _idLookup) {
		this._idLookup = _idLookup;
	}

	public String getConfig() {
		return _config;
	}

	public void setConfig(String _config) {
		this._config = _config;
	}

	public String getOutputScript() {
		return _outputScript;
	}

	public void setOutputScript(String _outputScript) {
		this._outputScript = _outputScript;
	}
	
	public boolean hasOutputScript()
	{	return _outputScript!=null;
	}

	public void setOutputFormat(String _outputFormat) {
		this._outputFormat = _outputFormat;
	}

	public boolean isOutputFormatOracle()
		{	return _outputFormat.equalsIgnoreCase(ORACLE_FORMAT);
		}

    /**
     * Implementation of "decryptPassword", which uses EncryptionUtils
     * @param pass
     * @return
     */
	@Override
	public String decryptPassword(String pass)
    {
        return EncryptionUtils.decryptPassword(pass);
    }
	
	public boolean isRunNow() {
		return bRunNow;
	}

	public void setRunNow(boolean bRunNow) {
		this.bRunNow = bRunNow;
	}

	@Override
	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * A value that does not parse as an int is logged and leaves batchSize unchanged: "ten" keeps
	 * -1 unless a batch size was set before.
	 */
	public void setBatchSize(String batchSize)
	{	try
		{	this.batchSize = Integer.parseInt(batchSize);
		}
		catch (Exception e)
		{	lgr.error("Invalid batchSize parameter: " + batchSize + ", using default (no batching)");
		}
	}
	
}
