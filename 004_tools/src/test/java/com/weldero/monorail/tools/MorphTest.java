/*
 * Runs Morph against a private database created once for the class. Its tables hold old_doc,
 * new_doc and approval, registered with the numbers 1001, 1002 and 1003. Before each test,
 * makeObjects rebuilds three sysobjects. morph then runs the tool with extra options on top of a
 * fixed argument set, and count reads the results over JDBC. morph also points the
 * dfc.stub.properties system property at a properties file naming the repository URL and logins,
 * and restores the old value afterwards. The database is dropped after all tests.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Morph on its own repository database (made from stubs/repository.sql) with two document types.
 */
class MorphTest {

	static final String DB = "i9_morph";
	static final String URL = TestDatabases.URL;
	/**
	 * Path of the properties file written in createRepository, set once and read by every morph
	 * call.
	 */
	static String dfcProperties;

	static Connection connect(String db) throws Exception {
		return TestDatabases.connect(db);
	}

	@BeforeAll
	static void createRepository() throws Exception {
		// 1001 is the i_type that makeObjects gives old_doc objects, and 1002 is what a morphed
		// object must carry afterwards.
		TestDatabases.create(DB, "CREATE TABLE old_doc_s (r_object_id dm_id PRIMARY KEY, ref_no varchar(20));"
				+ "CREATE TABLE old_doc_r (r_object_id dm_id, i_position integer, tags varchar(20));"
				+ "CREATE TABLE new_doc_s (r_object_id dm_id PRIMARY KEY, ref_no varchar(20), approver varchar(32));"
				+ "CREATE TABLE approval_s (r_object_id dm_id PRIMARY KEY, parent_id dm_id, approver varchar(32));"
				+ "CREATE TABLE approval_r (r_object_id dm_id, i_position integer);"
				+ "CREATE TABLE new_doc_r (r_object_id dm_id, i_position integer, tags varchar(20));"
				+ "SELECT register_type('old_doc', 'dm_document', 1001), register_type('new_doc', 'dm_document', 1002), register_type('approval', NULL, 1003)");
		File f = File.createTempFile("dfc", ".properties");
		try (FileWriter w = new FileWriter(f)) {
			// Every key starts with the repository name. The file gives one URL, a repository
			// login, and a separate JDBC login.
			w.write(DB + ".url=" + URL + DB + "\n" + DB + ".user=dmadmin\n" + DB + ".password=dmadmin\n"
					+ DB + ".jdbc.user=monorail\n" + DB + ".jdbc.password=monorail\n");
		}
		dfcProperties = f.getPath();
	}

	@AfterAll
	static void dropRepository() throws Exception {
		TestDatabases.drop(DB);
	}

	/** Two old_doc objects (one matching the where clause) and a plain document, each with its dmi_object_type row. */
	static void makeObjects() throws Exception {
		try (Connection c = connect(DB); Statement st = c.createStatement()) {
			// Empties every table the tests write, so each test starts from the same three objects
			// whichever test ran before.
			st.execute("TRUNCATE dm_sysobject_s, dm_sysobject_r, dm_document_s, old_doc_s, old_doc_r, new_doc_s, new_doc_r, approval_s, dmi_object_type");
			// Ids ending in 1 and 2 become old_doc, and the one ending in 3 stays a plain
			// dm_document. The last character also gives the names doc1 to doc3 and the ref_no
			// values R1 and R2.
			for (String id : new String[] { "0900000900000001", "0900000900000002", "0900000900000003" }) {
				String type = id.endsWith("3") ? "dm_document" : "old_doc";
				st.execute("INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type, r_modify_date) VALUES ('"
						+ id + "', 'doc" + id.charAt(15) + "', '" + type + "', '2024-05-06 07:08:09')");
				st.execute("INSERT INTO dm_sysobject_r (r_object_id, i_position, r_version_label) VALUES ('" + id + "', -1, 'CURRENT')");
				st.execute("INSERT INTO dm_document_s VALUES ('" + id + "')");
				// i_type is 1001 for old_doc objects and 9 for the plain document.
				st.execute("INSERT INTO dmi_object_type VALUES ('" + id + "', " + (type.equals("old_doc") ? 1001 : 9) + ")");
				if (type.equals("old_doc")) {
					st.execute("INSERT INTO old_doc_s VALUES ('" + id + "', 'R" + id.charAt(15) + "')");
					// Two repeating tags, at positions -1 and -2, so a full move must leave 2
					// new_doc_r rows.
					st.execute("INSERT INTO old_doc_r VALUES ('" + id + "', -1, 'red'), ('" + id + "', -2, 'blue')");
					// The approval row's id is the document id with its first two characters
					// replaced by 37. Its parent_id points back at the document, and it carries
					// approver alice for -mr approval to merge.
					st.execute("INSERT INTO approval_s VALUES ('37" + id.substring(2) + "', '" + id + "', 'alice')");
				}
			}
		}
	}

	/**
	 * Returns the first column of the first row as a long, used for counts and for i_type alike;
	 * the query must return at least one row.
	 */
	static long count(String sql) throws Exception {
		try (Connection c = connect(DB); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Appends extra to base arguments that fix the repository, the JDBC target, MongoDB and -ot
	 * old_doc.
	 */
	static void morph(String... extra) {
		// setProperty returns the previous value, which finally puts back.
		String prev = System.setProperty("dfc.stub.properties", dfcProperties);
		try {
			String[] base = { "-rn", DB, "-ru", "dmadmin", "-rp", "dmadmin", "-td", "org.postgresql.Driver", "-tc", URL + DB,
					"-tu", "monorail", "-tp", "monorail", "-mh", "127.0.0.1", "-mp", "27017", "-md", "i9_morph", "-mu", "monorail",
					"-mpw", "monorail", "-ot", "old_doc" };
			String[] args = new String[base.length + extra.length];
			System.arraycopy(base, 0, args, 0, base.length);
			System.arraycopy(extra, 0, args, base.length, extra.length);
			Morph.main(args);
		} finally {
			System.setProperty("dfc.stub.properties", prev);
		}
	}

	@Test
	void objectsOfTheOldTypeComeBackAsTheNewType() throws Exception {
		makeObjects();
		// The merged relation has no repeating view: that failed query must not abort the deletes
		morph("-nt", "new_doc", "-wh", "object_name IN ('doc1', 'doc3')", "-mr", "approval");
		// doc1 is old_doc and matches the where clause, so it moves. Its ref_no, name and modify
		// date survive, and approver comes from its approval row.
		assertEquals(1, count("SELECT count(*) FROM new_doc_sp WHERE r_object_id = '0900000900000001' AND ref_no = 'R1'"
				+ " AND r_object_type = 'new_doc' AND object_name = 'doc1' AND r_modify_date = '2024-05-06 07:08:09' AND approver = 'alice'"));
		// Both repeating tags are carried over.
		assertEquals(2, count("SELECT count(*) FROM new_doc_r WHERE r_object_id = '0900000900000001'"));
		assertEquals(1, count("SELECT count(*) FROM dm_sysobject_r WHERE r_object_id = '0900000900000001' AND r_version_label = 'CURRENT'"));
		// The type row now holds new_doc's number, 1002.
		assertEquals(1002, count("SELECT i_type FROM dmi_object_type WHERE r_object_id = '0900000900000001'"));
		// Only the matching object of the old type was moved: the others are as they were
		assertEquals(0, count("SELECT count(*) FROM old_doc_s WHERE r_object_id = '0900000900000001'"));
		// doc2 is old_doc but not in the where clause.
		assertEquals(1, count("SELECT count(*) FROM old_doc_sp WHERE r_object_id = '0900000900000002'"));
		// doc3 is in the where clause but is not old_doc.
		assertEquals(1, count("SELECT count(*) FROM dm_document_sp WHERE r_object_id = '0900000900000003'"));
	}

	@Test
	void anUnknownTypeDeletesNothing() throws Exception {
		makeObjects();
		// An unknown target type must leave all 2 old_doc rows and all 3 sysobject rows in place.
		morph("-nt", "no_such_type");
		assertEquals(2, count("SELECT count(*) FROM old_doc_sp"));
		assertEquals(3, count("SELECT count(*) FROM dm_sysobject_s"));
	}

	@Test
	void aDryRunCommitsNothing() throws Exception {
		makeObjects();
		// With -dr both old_doc rows stay and no new_doc_s row is written.
		morph("-nt", "new_doc", "-dr");
		assertEquals(2, count("SELECT count(*) FROM old_doc_sp"));
		assertEquals(0, count("SELECT count(*) FROM new_doc_s"));
	}
}
