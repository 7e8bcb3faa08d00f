/*
 * Command-line probe that loads the JDBC driver class named in args[0] and connects with the URL,
 * user and password in args[1] to args[3], with autocommit off. It then runs the action named in
 * args[4]: print the rows of a query, run an update and commit it, list tables or columns from the
 * database metadata, or run one of two fixed test inserts. With four or fewer arguments it only
 * connects and closes the connection. An unknown action prints "No test specified".
 */
package com.weldero.monorail.clone;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class JdbcTest {

	public static void main(String[] args) throws Exception {
		Class.forName(args[0]);
		Connection conn=DriverManager.getConnection(args[1], args[2], args[3]);
		// With autocommit off, changes are kept only where commit is called explicitly: always in
		// the upsert branch, and in the ptest branches only when args[5] is "commit".
		conn.setAutoCommit(false);
		if (args.length>4) {
			if (args[4].equals("query")) {
				Statement statement=conn.createStatement();
				ResultSet rs=statement.executeQuery(args[5]);
				ResultSetMetaData md=rs.getMetaData();
				// Column names and type names are read once before the row loop; JDBC numbers
				// columns from one while the arrays start at zero, so column j uses slot j-1.
				String[] colNames=new String[md.getColumnCount()];
				String[] colTypes=new String[md.getColumnCount()];
				for (int i=1;i<=md.getColumnCount();i++) {
					colNames[i-1]=md.getColumnName(i);
					colTypes[i-1]=md.getColumnTypeName(i);
				}
				int rowCount=0;
				while (rs.next()) {
					// The pre-increment numbers rows from 1, and rowCount stays 0 for an empty
					// result, which selects the "No rows found" line below.
					System.out.println("Row: "+(++rowCount));
					for (int j=1;j<=md.getColumnCount();j++) {
						String v = rs.getString(j);
						// getString gives Java null for SQL NULL, and that is printed as JAVA NULL
						// so it can be told apart from a column holding the text "null".
						System.out.println(colNames[j-1]+" ("+colTypes[j-1]+")="+(v==null?"JAVA NULL":v));
					}
				}
				if (rowCount==0)
					System.out.println("No rows found");
				rs.close();
				statement.close();
			} else if (args[4].equals("upsert")) {
				Statement updateStatement=conn.createStatement();
				// executeUpdate returns the affected row count; an update matching three rows
				// prints "3 row(s) affected".
				int updated=updateStatement.executeUpdate(args[5]);
				System.out.println(updated+" row(s) affected");
				conn.commit();
			} else if (args[4].equals("tables")) {
				String catalog,schema;
				// The literal text "null" in args[5] or args[6] becomes a Java null, which tells
				// getTables not to narrow the search by catalog or schema.
				if (args[5].equals("null"))
					catalog=null;
				else
					catalog=args[5];
				if (args[6].equals("null"))
					schema=null;
				else
					schema=args[6];
				String[] typeList={"TABLE"};
				// A null table name pattern matches every table name, and the type list limits the
				// result to entries of type TABLE.
				ResultSet rs=conn.getMetaData().getTables(catalog, schema, null, typeList);
				ResultSetMetaData md=rs.getMetaData();
				String[] colNames=new String[md.getColumnCount()];
				String[] colTypes=new String[md.getColumnCount()];
				for (int i=1;i<=md.getColumnCount();i++) {
					colNames[i-1]=md.getColumnName(i);
					colTypes[i-1]=md.getColumnTypeName(i);
				}
				int rowCount=0;
				while (rs.next()) {
					System.out.println("Row: "+(++rowCount));
					for (int j=1;j<=md.getColumnCount();j++) {
						System.out.println(colNames[j-1]+" ("+colTypes[j-1]+")="+rs.getString(j));
					}
				}
				if (rowCount==0)
					System.out.println("No rows found");
				rs.close();
			} else if (args[4].equals("columns")) {
				String catalog,schema,table;
				if (args[5].equals("null"))
					catalog=null;
				else
					catalog=args[5];
				if (args[6].equals("null"))
					schema=null;
				else
					schema=args[6];
				// This branch needs args[5] to args[7]; the null column pattern passed to
				// getColumns lists every column of the matched tables.
				if (args[7].equals("null"))
					table=null;
				else
					table=args[7];
				ResultSet rs=conn.getMetaData().getColumns(catalog, schema, table, null);
				ResultSetMetaData md=rs.getMetaData();
				String[] colNames=new String[md.getColumnCount()];
				String[] colTypes=new String[md.getColumnCount()];
				for (int i=1;i<=md.getColumnCount();i++) {
					colNames[i-1]=md.getColumnName(i);
					colTypes[i-1]=md.getColumnTypeName(i);
				}
				int rowCount=0;
				while (rs.next()) {
					System.out.println("Row: "+(++rowCount));
					for (int j=1;j<=md.getColumnCount();j++) {
						System.out.println(colNames[j-1]+" ("+colTypes[j-1]+")="+rs.getString(j));
					}
				}
				if (rowCount==0)
					System.out.println("No rows found");
				rs.close();
			} else if (args[4].equals("ptest")) {
				// Inserts one row with fixed values for the first two parameters and the
				// four-letter text "null" for parameters 3 to 19. The whole statement is
				// lowercased first, including the date format masks.
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO DM_SYSOBJECT_R (R_OBJECT_ID,I_POSITION,AUTHORS,KEYWORDS,I_FOLDER_ID,R_COMPOSITE_ID,R_COMPOSITE_LABEL,R_COMPONENT_LABEL,R_ORDER_NO,R_VERSION_LABEL,A_EFFECTIVE_DATE,A_EXPIRATION_DATE,A_PUBLISH_FORMATS,A_EFFECTIVE_LABEL,A_EFFECTIVE_FLAG,A_EXTENDED_PROPERTIES,R_ASPECT_NAME,I_RETAINER_ID,R_PROPERTY_BAG,i_partition) VALUES (?,?,?,?,?,?,?,?,?,?,TO_DATE(?, 'YYYY.MM.DD HH24:MI:SS'),TO_DATE(?, 'YYYY.MM.DD HH24:MI:SS'),?,?,?,?,?,?,?,0)".toLowerCase());
				
				pstmt.setString(1, "0800000000000000");
				pstmt.setString(2, "-2");
				pstmt.setString(3, "null");
				pstmt.setString(4, "null");
				pstmt.setString(5, "null");
				pstmt.setString(6, "null");
				pstmt.setString(7, "null");
				pstmt.setString(8, "null");
				pstmt.setString(9, "null");
				pstmt.setString(10, "null");
				pstmt.setString(11, "null");
				pstmt.setString(12, "null");
				pstmt.setString(13, "null");
				pstmt.setString(14, "null");
				pstmt.setString(15, "null");
				pstmt.setString(16, "null");
				pstmt.setString(17, "null");
				pstmt.setString(18, "null");
				pstmt.setString(19, "null");
		        int r = pstmt.executeUpdate();
		        System.out.println("Test1: r1="+r);
		        // args[5] is optional here: only "commit" keeps the row, and any other value or no
		        // value rolls it back.
		        if (args.length>5) {
		        	if (args[5].equals("commit"))
		        		conn.commit();
		        	else
		        		conn.rollback();
		        } else
		        	conn.rollback();
			} else if (args[4].equals("ptestcaps")) {
				// Same insert, but the statement keeps its case and setString(null) binds SQL NULL
				// to parameters 3 to 19.
				PreparedStatement pstmt = conn.prepareStatement("INSERT INTO DM_SYSOBJECT_R (R_OBJECT_ID,I_POSITION,AUTHORS,KEYWORDS,I_FOLDER_ID,R_COMPOSITE_ID,R_COMPOSITE_LABEL,R_COMPONENT_LABEL,R_ORDER_NO,R_VERSION_LABEL,A_EFFECTIVE_DATE,A_EXPIRATION_DATE,A_PUBLISH_FORMATS,A_EFFECTIVE_LABEL,A_EFFECTIVE_FLAG,A_EXTENDED_PROPERTIES,R_ASPECT_NAME,I_RETAINER_ID,R_PROPERTY_BAG,i_partition) VALUES (?,?,?,?,?,?,?,?,?,?,TO_DATE(?, 'YYYY.MM.DD HH24:MI:SS'),TO_DATE(?, 'YYYY.MM.DD HH24:MI:SS'),?,?,?,?,?,?,?,0)");
				
				pstmt.setString(1, "0800000000000000");
				pstmt.setString(2, "-2");
				pstmt.setString(3, null);
				pstmt.setString(4, null);
				pstmt.setString(5, null);
				pstmt.setString(6, null);
				pstmt.setString(7, null);
				pstmt.setString(8, null);
				pstmt.setString(9, null);
				pstmt.setString(10, null);
				pstmt.setString(11, null);
				pstmt.setString(12, null);
				pstmt.setString(13, null);
				pstmt.setString(14, null);
				pstmt.setString(15, null);
				pstmt.setString(16, null);
				pstmt.setString(17, null);
				pstmt.setString(18, null);
				pstmt.setString(19, null);
		        int r = pstmt.executeUpdate();
		        System.out.println("Test1: r1="+r);
		        if (args.length>5) {
		        	if (args[5].equals("commit"))
		        		conn.commit();
		        	else
		        		conn.rollback();
		        } else
		        	conn.rollback();
			} else
				System.out.println("No test specified");
		}
		// The connection is closed on normal exit from every branch, but not when an exception
		// escapes main.
		conn.close();
	}

}
