/*
 * Prepares two lookup statements for one object type on a JDBC connection: one reads the type's
 * "_sp" table and the other its "_rp" table, each for a single r_object_id. Callers bind the id
 * and execute the statements, then call shutdown once to close both.
 */
package com.weldero.monorail.api.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class creates the appropriate database statements for extracting object single valued and repeating values
 *
 */
public class DBObjectExtractor {
	
	PreparedStatement spStmt;
	PreparedStatement rpStmt;
	
	/**
	 * If a prepare throws, the trace is printed and any statement not yet prepared stays null, so
	 * a getter can return null; shutdown skips null statements.
	 */
	public DBObjectExtractor(Connection conn, String typeName) {
		try {
			spStmt = conn.prepareStatement("SELECT * FROM "+typeName+"_sp WHERE r_object_id = ?");
			rpStmt = conn.prepareStatement("SELECT * FROM "+typeName+"_rp WHERE r_object_id = ? ORDER BY i_position DESC");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public PreparedStatement getSinglePropertyStmt() {
		return spStmt;
	}
	
	public PreparedStatement getRepeatingPropertyStmt() {
		return rpStmt;
	}
	
	public void shutdown() {
		try {
			if (spStmt != null)
				spStmt.close();
			if (rpStmt != null)
				rpStmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
