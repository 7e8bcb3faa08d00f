package com.weldero.monorail.tools.util.queries;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class JdbcSource extends AbstractQuerySource
	{
	Connection conn;
	Statement stmt;
	ResultSet rs;
	ResultSetMetaData rsmd;
	/**
	 * True only when this object opened the connection. Only then does close() close it; a
	 * connection supplied by the caller stays open.
	 */
	boolean bNewConnection = false;
	/**
	 * The row read ahead by hasNext(), handed out by the next call to next().
	 */
	Map nextRow = null;
	
	public void init(Connection conn, String sql) throws SQLException
		{
		lgr.info("SQL=" + sql);
		this.conn = conn;
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);
		rsmd = rs.getMetaData();		
		}
	
	
	public void init (String driver, String connectionInfo, String username, String password, String sql) throws ClassNotFoundException, SQLException
		{
		bNewConnection = true;
		// Loads the driver class so DriverManager can find it.
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(connectionInfo, username, password);
		System.out.println(sql);
		init(conn, sql);
		}
	
	
	@Override
	public boolean hasNext()
		{
		if (nextRow == null)
			nextRow = next();
		return nextRow != null;
		}

	/**
	 * Returns one row as column name to string value. It returns null both at the end and on any
	 * error. Columns are 1-based and keyed by their lower-case name, and a repeated column name
	 * keeps only its last value.
	 */
	@Override
	public Map next()
		{
		if (nextRow != null)
			{
			Map row = nextRow;
			nextRow = null;
			return row;
			}
		try
			{
				Map<String, String> rsmap = new HashMap<>();
				if(rs.next())
					{
					for (int i=1; i<=rsmd.getColumnCount(); i++)
						{
						String colname = rsmd.getColumnName(i).toLowerCase();
						String colvalue = rs.getString(i);
						rsmap.put(colname, colvalue);
						}
					lgr.debug("ROW=" + rsmap);
					return rsmap;				
					}
				else
					{
					lgr.debug("--End of results--");
					return null;
					}
			}
		catch(Exception exc)
			{
			exc.printStackTrace();
			return null;
			}
		}

	@Override
	public void close()
	    {
		// The result set is closed before its statement.
		if(rs != null)
			{
			try{ rs.close(); } catch(SQLException s1){ s1.printStackTrace(); }
			}
		if(stmt != null)
			{
			try{ stmt.close(); } catch(SQLException s2){ s2.printStackTrace(); }		
			}
		if(bNewConnection)
			{
			try{ conn.close(); } catch(SQLException s3){ s3.printStackTrace(); }					
			}		
    	}
	}
