/*
 * Checks that UpdateContentSizeUtil copies one document's full content size from repo_src to
 * repo_tgt and logs one record per copied row into the Mongo collection named load.
 */
package com.weldero.monorail.clone.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateContentSizeUtilTest {
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static final String DOC = "0900000712340001", CONTENT = "0600000712340001";

	/**
	 * Deletes the fixed document and content rows first, so every call starts clean. A negative
	 * size only deletes, which cleanup relies on. A size of 0 or more inserts the sysobject, its
	 * content row and the dmr_content_r link at page 0, all with that size: 4321 gives 4321 in
	 * both size columns.
	 */
	private static void rows(String db, int size) throws Exception {
		try (Connection c = DriverManager.getConnection(URL + db, "monorail", "monorail"); Statement s = c.createStatement()) {
			s.execute("DELETE FROM dm_sysobject_s WHERE r_object_id = '" + DOC + "';"
					+ "DELETE FROM dmr_content_s WHERE r_object_id = '" + CONTENT + "';"
					+ "DELETE FROM dmr_content_r WHERE r_object_id = '" + CONTENT + "'");
			if (size >= 0) {
				s.execute("INSERT INTO dm_sysobject_s (r_object_id, object_name, r_full_content_size) VALUES ('" + DOC + "', 'i7 sized', " + size + ");"
						+ "INSERT INTO dmr_content_s (r_object_id, full_content_size) VALUES ('" + CONTENT + "', " + size + ");"
						+ "INSERT INTO dmr_content_r (r_object_id, i_position, parent_id, page) VALUES ('" + CONTENT + "', 0, '" + DOC + "', 0)");
			}
		}
	}

	@Test
	void copiesContentSizesAndLogsEachRow() throws Exception {
		// Source 4321 against target 0 makes a copied value visible.
		rows("repo_src", 4321);
		rows("repo_tgt", 0);
		try (MongoClient mongo = new MongoClient("127.0.0.1", 27017)) {
			mongo.dropDatabase("i7_ucs");
			try {
				UpdateContentSizeUtil.main(new String[] {"-sd", "org.postgresql.Driver", "-sc", URL + "repo_src", "-su", "monorail", "-sp", "monorail",
						"-stp", "", "-td", "org.postgresql.Driver", "-tc", URL + "repo_tgt", "-tu", "monorail", "-tp", "monorail", "-ttp", "",
						"-mh", "127.0.0.1", "-mp", "27017", "-md", "i7_ucs", "-mu", "monorail", "-mpw", "monorail",
						"-wc", "s.r_object_id = '" + DOC + "'"});

				try (Connection c = DriverManager.getConnection(URL + "repo_tgt", "monorail", "monorail"); Statement s = c.createStatement();
						ResultSet rs = s.executeQuery("SELECT s.r_full_content_size, c.full_content_size FROM dm_sysobject_s s, dmr_content_s c "
								+ "WHERE s.r_object_id = '" + DOC + "' AND c.r_object_id = '" + CONTENT + "'")) {
					rs.next();
					// getDouble compares the sizes as numbers whatever the column type.
					assertEquals(4321.0, rs.getDouble(1));
					assertEquals(4321.0, rs.getDouble(2));
				}
				// Exactly one record is expected for the one copied row.
				List<DBObject> docs = mongo.getDB("i7_ucs").getCollection("load").find().toArray();
				assertEquals(1, docs.size());
				assertEquals(DOC, docs.get(0).get("SysObjectID"));
				assertEquals(CONTENT, docs.get(0).get("ContentID"));
				// ContentSize is read as a Number, so any numeric BSON type compares equal to
				// 4321.0.
				assertEquals(4321.0, ((Number) docs.get(0).get("ContentSize")).doubleValue());
			} finally {
				// Cleanup in finally drops the Mongo database and deletes the rows in both
				// repositories.
				mongo.dropDatabase("i7_ucs");
				rows("repo_src", -1);
				rows("repo_tgt", -1);
			}
		}
	}
}
