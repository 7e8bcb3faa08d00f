/*
 * Checks that UpdateDataTickerCounters copies a source store's counter to the target store named
 * in a store map, and that a dry run leaves the target as it is. Two scratch databases are built
 * from the repository script for the test and dropped in finally.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateDataTickerCountersTest {

	@TempDir
	Path dir;

	/**
	 * Reads i_last_no of the target database's sequence row, which the test seeds with 5.
	 */
	private static int targetCounter() throws Exception {
		try (Connection c = DriverManager.getConnection(ContentTestSupport.PG + "i11_tgt", "monorail", "monorail");
				ResultSet rs = c.createStatement().executeQuery("SELECT i_last_no FROM dmi_sequence_s WHERE r_object_id = '3000001100000002'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void copiesSourceStoreCounterToMappedTargetStoreUnlessDryRun() throws Exception {
		try {
			TestDatabases.create("i11_src", "INSERT INTO dm_store_s VALUES ('2800001100000001', 'fs_a', 1);"
					+ "INSERT INTO dmi_sequence_s VALUES ('3000001100000001', 1234, 0)");
			TestDatabases.create("i11_tgt", "INSERT INTO dm_store_s VALUES ('2800001100000002', 'fs_b', 1);"
					+ "INSERT INTO dmi_sequence_s VALUES ('3000001100000002', 5, 0)");
			// Maps source store fs_a to target store fs_b.
			Path map = Files.writeString(dir.resolve("sm.properties"), "source.fs_a=fs_b\n");
			String[] args = { "-sd", "org.postgresql.Driver", "-sc", ContentTestSupport.PG + "i11_src", "-su", "monorail", "-sp", "monorail",
					"-td", "org.postgresql.Driver", "-tc", ContentTestSupport.PG + "i11_tgt", "-tu", "monorail", "-tp", "monorail",
					"-sm", map.toString() };

			UpdateDataTickerCounters.main(args);
			// The seeded 5 is expected to be replaced by the source's 1234.
			assertEquals(1234, targetCounter());

			// The dry run last: its uncommitted update holds the row until the database is dropped.
			ContentTestSupport.sql("i11_src", "UPDATE dmi_sequence_s SET i_last_no = 2000");
			UpdateDataTickerCounters.main(ContentTestSupport.args(args, "-dr"));
			assertEquals(1234, targetCounter());
		} finally {
			// Dropped WITH (FORCE), which also ends the connection holding the dry run's row.
			TestDatabases.drop("i11_src");
			TestDatabases.drop("i11_tgt");
		}
	}
}
