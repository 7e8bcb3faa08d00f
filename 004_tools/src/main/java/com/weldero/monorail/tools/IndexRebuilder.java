/*
 * Reads index definitions from a repository's dmi_index_s and dmi_index_r tables over JDBC and
 * writes one CREATE INDEX statement per definition into a script file, followed by a commit
 * trailer. main turns command-line flags into the connection fields and opens the script writer,
 * then calls run. run validates the fields, connects, writes a '#' header and appends the
 * statements. Its finally block always calls closeScript, which adds the trailer and closes the
 * file. run writes to the writer that only the -sc option creates.
 */
package com.weldero.monorail.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * This code to re-generate indexes based on the definition in the repository.
 * Code is specific to SQLServer since it inserts the 'GO' statement at the end of each statement
 */
public class IndexRebuilder
{
	/**
	 * Connection settings filled by the setters from main; validateParams treats any value still
	 * null as missing.
	 */
	String				jdbcDriver				= null;
	String				jdbcConnection			= null;
	String				jdbcUsername			= null;
	String				jdbcPassword			= null;
	
	public static final String SCRIPT_FORMAT_ORACLE = "plsql";
	public static final String SCRIPT_FORMAT_SQLSERVER = "sql";
	
	/**
	 * Output writer created only by openScriptFile and shared by run, which writes the statements,
	 * and closeScript, which writes the trailer and closes it.
	 */
	FileWriter			sqlScript				= null;
	/**
	 * Compared with the two constants only when the trailer is written; any value other than
	 * 'plsql' gets the plain 'commit' trailer, and the statements always end in GO whatever the
	 * format.
	 */
	String				scriptFormat			= null;
	
	Logger lgr = LogManager.getLogger(this.getClass().getName());
	
	public static void main(String[] args)
	{
		int ix = 0;
		IndexRebuilder extr = new IndexRebuilder();
		
        try
        {
    		// Each flag that takes a value moves ix past it with args[++ix], so a flag given last
    		// with no value throws ArrayIndexOutOfBoundsException and ends up in the
    		// invalid-parameters catch. Unrecognised arguments are skipped without a message.
    		for (ix = 0; ix < args.length; ix++)
    			{
    				if (args[ix].equals("-d") || args[ix].equals("--driver"))
    				{
    					extr.setJdbcDriver(args[++ix]);
    				}
    				else if (args[ix].equals("-c") || args[ix].equals("--connection"))
    				{
    					extr.setJdbcConnection(args[++ix]);
    				}
    				else if (args[ix].equals("-u") || args[ix].equals("--user"))
    				{
    					extr.setJdbcUsername(args[++ix]);
    				}
    				else if (args[ix].equals("-p") || args[ix].equals("--password"))
    				{
    					extr.setJdbcPassword(args[++ix]);
    				}
             		else if (args[ix].equals("-sc") || args[ix].equals("--script"))
             		{
             		     extr.setScriptFormat(args[++ix]);
             		     // Consumes two values: for '-sc sql out.sql' the format becomes 'sql' and
             		     // out.sql is opened and truncated during parsing, so an IOException from
             		     // opening it also exits through the invalid-parameters branch with status
             		     // 1.
             		     extr.openScriptFile(args[++ix]);
             		}
                   	else if (args[ix].equals("-h") || args[ix].equals("--help"))
    				{
    					printUsage();
    					return;
    				}
    			}
        }
		catch (Exception exc)
		{
			System.err.println("ERROR: Invalid parameters");
			printUsage();
			System.exit(1);
  			return;
		}
		
        try
        {
        	// Failures inside run are only printed; main then returns without System.exit, unlike
        	// the parsing failure path.
        	extr.run();
        }
        catch (Exception  exc)
        {
        	exc.printStackTrace();
        }
	}
	
	private static void printUsage()
	{
		System.err.println("IndexRebuilder Parameters:");
		System.err.println("-d (--driver) <driver class>       [MANDATORY] : JDBC driver to use for connection");
		System.err.println("-c (--connection) <connect string> [MANDATORY] : JDBC connection string");
		System.err.println("-u (--user)                        [MANDATORY] : JDBC username");
		System.err.println("-p (--password)                    [MANDATORY] : JDBC password");
		System.err.println("-sc (--script) <lang> <filename>   [MANDATORY] : Preview mode <lang> = 'plsql' or 'sql'");
		System.err.println("-h (--help)                        [OPTIONAL]  : Show this text");
	}
	
	private void openScriptFile(String fileName) throws IOException
	{
		sqlScript = new FileWriter(fileName);
	}
	
	public void run() throws Exception
	{
    	// Raises this class's logger to DEBUG through the log4j2 core context; updateLoggers is
    	// needed for the changed LoggerConfig to take effect on existing loggers.
    	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    	Configuration config = ctx.getConfiguration();
    	LoggerConfig loggerConfig = config.getLoggerConfig(lgr.getName());
    	loggerConfig.setLevel(Level.DEBUG);
    	ctx.updateLoggers();
	
		try
		{
		// When validation fails, no header or statements are written, only the trailer that
		// closeScript adds in the finally block.
		if (validateParams())
		{
			// Load the driver for the JDBC connection (to the repository)
			@SuppressWarnings("unused")
			Object driverInstance = Class.forName(jdbcDriver).newInstance();
			
			// Establish the JDBC connection to the repository
			Connection conn = DriverManager.getConnection(jdbcConnection, jdbcUsername, jdbcPassword);
			// The inner finally closes the connection even if writing or querying throws; the
			// script is closed separately by the outer finally.
			try
			{
			sqlScript.write("###############################################################################\n");
			sqlScript.write("# IndexRebuilder Script generated on: " + new Date() + "\n");
			sqlScript.write("# Parameters:\n");
			sqlScript.write("#    JDBC Driver      : " + this.getJdbcDriver() + "\n");
			sqlScript.write("#    JDBC Connection  : " + this.getJdbcConnection() + "\n");
			sqlScript.write("#    JDBC Username    : " + this.getJdbcUsername() + "\n");
			sqlScript.write("#    Script Format    : " + this.getScriptFormat() + "\n");
			sqlScript.write("###############################################################################\n");
			// Only SELECTs are issued on this connection, and no commit is sent through JDBC; the
			// commit exists only as text in the script.
			conn.setAutoCommit(false);;
	    	// Query the index definition table
			Statement stmt = conn.createStatement();
			// Joins each index definition to its type row so the type name can serve as the base
			// table name.
			ResultSet rsIndexes = stmt.executeQuery("SELECT i.r_object_id as r_object_id, i.index_type as index_type, t.name as typename, i.is_unique as is_unique, i.name as indexname, i.attr_count as attr_count, i.repeating as repeating, i.use_id_col as use_id_col, i.use_pos_col as use_pos_col, i.data_space as data_space, i.rebuilding as rebuilding FROM dmi_index_s i, dm_type_s t WHERE i.index_type = t.r_object_id");
			while (rsIndexes.next())
			{
				String indexId			= rsIndexes.getString("r_object_id");
				String typeId			= rsIndexes.getString("index_type");
				String typeName			= rsIndexes.getString("typename");
				String indexName		= rsIndexes.getString("indexname");
				int isUnique			= rsIndexes.getInt("is_unique");
				int attrCount			= rsIndexes.getInt("attr_count");
				int repeating			= rsIndexes.getInt("repeating");
				int useIdCol			= rsIndexes.getInt("use_id_col");
				int usePosCol			= rsIndexes.getInt("use_pos_col");
				
				StringBuffer indexStmt  = new StringBuffer("CREATE ");
				
				// Only is_unique equal to 1 adds UNIQUE; any other value leaves it out.
				if (isUnique == 1)
					indexStmt.append("UNIQUE ");
				
				// attr_count 0 gives CLUSTERED and any other count NONCLUSTERED.
				if (attrCount == 0)
					indexStmt.append("CLUSTERED ");
				else
					indexStmt.append("NONCLUSTERED ");
				
				indexStmt.append("INDEX ").append(indexName).append(" ON ").append(typeName);
				
				// Table name is the type name plus '_s' when repeating is 0, otherwise '_r'; e.g.
				// type name t with repeating 1 gives 'ON t_r'.
				if (repeating == 0)
					indexStmt.append("_s");
				else
					indexStmt.append("_r");
				
				indexStmt.append("\n(");
				
				// bFirst stays true until a column is written, so ',\n' goes before every column
				// except the first.
				boolean bFirst = true;
				
				// The fixed key columns come first: r_object_id when use_id_col is 1, then
				// i_position when use_pos_col is 1, before any attribute columns.
				if (useIdCol == 1)
				{
					indexStmt.append("r_object_id ASC");
					bFirst = false;
				}
				if (usePosCol == 1)
				{
					if (!bFirst)
						indexStmt.append(",\n");
					
					indexStmt.append("i_position ASC");
					bFirst = false;
				}
				
				// Check the index attributes
				PreparedStatement stmt2 = conn.prepareStatement("select t.attr_name as attr_name, i.i_position from dmi_index_r i, dm_type_r t where i.r_object_id = ? and t.r_object_id = ? and t.i_position = (-1 - i.attribute) order by i.i_position desc");
				stmt2.setString(1, indexId);
				stmt2.setString(2, typeId);
				ResultSet rsAttrs = stmt2.executeQuery();
				while (rsAttrs.next())
				{
					String attrName = rsAttrs.getString("attr_name");
					
					if (!bFirst)
						indexStmt.append(",\n");
					
					indexStmt.append(attrName).append(" ASC");
					bFirst = false;
				}
				rsAttrs.close();
				stmt2.close();
				
				// Closes the column list, then adds the fixed WITH options and the GO separator.
				// E.g. is_unique 1, attr_count 1, use_id_col 1 and one attribute a give 'CREATE
				// UNIQUE NONCLUSTERED INDEX n ON t_s\n(r_object_id ASC,\na ASC\n) WITH ...'.
				indexStmt.append("\n) WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, SORT_IN_TEMPDB = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = OFF) ON [PRIMARY]\nGO\n");
				sqlScript.append(indexStmt.toString());
			}
			rsIndexes.close();
			stmt.close();
			}
			finally
			{
				conn.close();
			}
		}
		}
		finally
		{
        
        closeScript();
		}
	}
	
	/**
	 * Writes the trailer for the chosen format and closes the writer. Write or close failures are
	 * printed and not rethrown, so they do not mask an exception already leaving run. It does
	 * nothing when -sc was never given.
	 */
	private void closeScript()
	{
		if (sqlScript != null)
		{
			try{
				if (this.isScriptFormatOracle())
				{
					// Send Commit and EOF for SQL*Plus
					sqlScript.write("commit;\n");
					sqlScript.write(".\n");
				}
				else
				{
					sqlScript.write("commit\n");
				}
				sqlScript.close();
			}
			catch (IOException ioexc)
			{
				ioexc.printStackTrace();
			}
		}
	}
	
    /**
     * Checks every field rather than stopping at the first missing one, so all problems are
     * reported together, each to both the log and stderr.
     */
    public boolean validateParams()
    {
    	boolean bValid = true;
    	
    	if (jdbcDriver == null)
    	{
    		bValid = false;
    		lgr.error("JDBC Driver Name must be provided!");
    		System.err.println("JDBC Driver Name must be provided!");
    	}
    	if (jdbcConnection == null)
    	{
    		bValid = false;
    		lgr.error("JDBC Connection String must be provided!");
    		System.err.println("JDBC Connection String must be provided!");
    	}
    	if (jdbcUsername == null)
    	{
    		bValid = false;
    		lgr.error("JDBC Username must be provided!");
    		System.err.println("JDBC Username must be provided!");
    	}
    	if (jdbcPassword == null)
    	{
    		bValid = false;
    		lgr.error("JDBC Password must be provided!");
    		System.err.println("JDBC Password must be provided!");
    	}
    	if (scriptFormat == null)
    	{
    		bValid = false;
    		lgr.error("Script format must be provided!");
    		System.err.println("Script format must be provided!");
    	}
    	
    	return bValid;
    }
    
    public String getJdbcDriver()
    {
    	return jdbcDriver;
    }
    
    public void setJdbcDriver(String jdbcDriver)
    {
    	this.jdbcDriver = jdbcDriver;
    }
    
    public String getJdbcConnection()
    {
    	return jdbcConnection;
    }
    
    public void setJdbcConnection(String jdbcConnection)
    {
    	this.jdbcConnection = jdbcConnection;
    }
    
    public String getJdbcUsername()
    {
    	return jdbcUsername;
    }
    
    public void setJdbcUsername(String jdbcUsername)
    {
    	this.jdbcUsername = jdbcUsername;
    }
    
    public String getJdbcPassword()
    {
    	return jdbcPassword;
    }
    
    public void setJdbcPassword(String jdbcPassword)
    {
    	this.jdbcPassword = jdbcPassword;
    }
 
    public void setScriptFormat(String fmt)
    {
    	scriptFormat = fmt;
    }
    
    public String getScriptFormat()
    {
    	return scriptFormat;
    }

    /**
     * Exact, case-sensitive match against 'plsql'.
     */
    public boolean isScriptFormatOracle()
    {
    	return scriptFormat.equals(SCRIPT_FORMAT_ORACLE);
    }
    
    public boolean isScriptFormatSQLServer()
    {
    	return scriptFormat.equals(SCRIPT_FORMAT_SQLSERVER);
    }
}
