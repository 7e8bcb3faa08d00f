/*
 * Checks RefUpdateTool against a scratch PostgreSQL database. setUp builds the database with one
 * object whose i_chronicle_id holds an id listed in a mapping table. It also writes a properties
 * file that sends field 0 through that table. One test runs main with the target options and
 * expects the column rewritten and a script written. The other gives the target connection only
 * through a defaults file named by the options.default system property. Both tests share the
 * static temp directory and config from setUp.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefUpdateToolTest {
	static final String DB = "i12_refupdate";
	@TempDir
	static Path dir;
	static Path config;

	@BeforeAll
	static void setUp() throws Exception {
		// Row 0900001200000001 points at 0900abcd00000001, which i12_idmap maps back to
		// 0900001200000001. Row 0900001200000002 already points at itself and has no mapping row.
		TestDatabases.create(DB, "INSERT INTO dm_sysobject_s (r_object_id, i_chronicle_id) VALUES ('3c00001200000103', NULL),"
				+ " ('0900001200000001', '0900abcd00000001'), ('0900001200000002', '0900001200000002');"
				+ "INSERT INTO dm_docbase_config_s (r_object_id) VALUES ('3c00001200000103');"
				+ "CREATE TABLE i12_idmap (old_id varchar(16), new_id varchar(16));"
				+ "INSERT INTO i12_idmap VALUES ('0900abcd00000001', '0900001200000001')");
		// The id look-up names no driver, so it takes the target one.
		config = Files.writeString(dir.resolve("ref.properties"), "field.count=1\nfield.0=dm_sysobject_s.i_chronicle_id\n"
				+ "field.0.lookup=idmap\ndblookup.idmap.tablename=i12_idmap\ndblookup.idmap.oldidfield=old_id\n"
				+ "dblookup.idmap.newidfield=new_id\n");
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestDatabases.drop(DB);
	}

	@Test
	void updatesForeignIdsAndWritesScript() throws Exception {
		Path script = dir.resolve("run.sql");
		List<String> args = TestDatabases.target(DB);
		args.addAll(List.of("-c", config.toString(), "-r", "-os", script.toString()));
		RefUpdateTool.main(args.toArray(new String[0]));
		// Only the first row changes, to its mapped id. The second keeps its own id because no
		// mapping row matches it.
		assertEquals(List.of("0900001200000001|0900001200000001", "0900001200000002|0900001200000002"),
				TestDatabases.rows(DB, "SELECT r_object_id, i_chronicle_id FROM dm_sysobject_s WHERE r_object_id LIKE '09%' ORDER BY 1"));
		// The script repeats the change as one UPDATE keyed on the old value, then COMMIT, each
		// line ending in CRLF.
		assertEquals("UPDATE dm_sysobject_s SET i_chronicle_id = '0900001200000001' WHERE i_chronicle_id = '0900abcd00000001';\r\n"
				+ "COMMIT;\r\n", Files.readString(script));
	}

	/** A defaults file without config or output-format keys keeps the oracle format. */
	@Test
	void defaultsFileKeepsOutputFormat() throws Exception {
		Path defaults = Files.writeString(dir.resolve("defaults.properties"), "target-driver=org.postgresql.Driver\n"
				+ "target-connection=" + TestDatabases.URL + DB + "\ntarget-user=monorail\ntarget-password=monorail\n");
		Path script = dir.resolve("defaults.sql");
		// Cleared in finally, so a failing main cannot leave the defaults file in force for other
		// tests.
		System.setProperty("options.default", defaults.toString());
		try {
			RefUpdateTool.main(new String[] { "-c", config.toString(), "-os", script.toString() });
		} finally {
			System.clearProperty("options.default");
		}
		// Only the ending is checked, because the UPDATE lines depend on whether the other test
		// has already rewritten the rows.
		assertTrue(Files.readString(script).endsWith("COMMIT;\r\n"));
	}
}
