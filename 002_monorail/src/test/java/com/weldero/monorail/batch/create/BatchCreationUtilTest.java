/*
 * Builds a fresh PostgreSQL database from the repository schema script and fills it with three
 * objects whose content sizes add up past the int range. It then runs BatchCreationUtil.main
 * against that database and checks the captured log. The database is dropped and recreated before
 * the run and dropped again in finally, so an earlier failed run leaves nothing behind.
 */
package com.weldero.monorail.batch.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.monorail.util.StandIns;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/** Walks dm_sysobject_s of a database of its own; the content sizes sum beyond an int. */
class BatchCreationUtilTest {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

	/**
	 * Connects to repo_src rather than i5_batch, because PostgreSQL cannot drop or create a
	 * database from a session on that same database.
	 */
	static void admin(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + "repo_src", "monorail", "monorail")) {
			c.createStatement().execute(sql);
		}
	}

	@Test
	void logsEveryNthObjectAndTheTotalSize() throws Exception {
		// WITH (FORCE) ends any sessions still open on the database, so the drop does not fail on
		// them.
		admin("DROP DATABASE IF EXISTS i5_batch WITH (FORCE)");
		admin("CREATE DATABASE i5_batch");
		try {
			ProcessBuilder psql = new ProcessBuilder("psql", "-q", "-v", "ON_ERROR_STOP=1", "-h", "127.0.0.1", "-U", "monorail", "-d", "i5_batch",
					"-f", "../stubs/repository.sql").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
			psql.environment().put("PGPASSWORD", "monorail");
			// ON_ERROR_STOP makes psql exit non-zero at the first failing statement, so an exit
			// status of 0 means the whole schema loaded.
			assertEquals(0, psql.start().waitFor());
			try (Connection c = DriverManager.getConnection(PG + "i5_batch", "monorail", "monorail");
					PreparedStatement ps = c.prepareStatement("INSERT INTO dm_sysobject_s (r_object_id, a_storage_type, r_modify_date, r_full_content_size)"
							+ " VALUES (?, 'i5_store', timestamp '2024-01-01 00:00:00' + ? * interval '1 day', 2000000000)")) {
				// The ids end in 1, 2 and 3, and the day offsets are also 1 to 3. Each row has
				// 2000000000 bytes, so the total is 6000000000, which is past Integer.MAX_VALUE
				// (2147483647).
				for (int i = 1; i <= 3; i++) {
					ps.setString(1, "090000051234560" + i);
					ps.setInt(2, i);
					ps.executeUpdate();
				}
			}
			// The where clause matches every inserted row because none of them sets r_object_type.
			// The -st value matches their a_storage_type.
			String log = StandIns.logged(() -> BatchCreationUtil.main(new String[] { "-td", "org.postgresql.Driver", "-tc", PG + "i5_batch", "-tu", "monorail",
					"-tp", "monorail", "-sp", "2", "-st", "i5_store", "-wc", "r_object_type IS NULL" }));
			// The expected order runs from id ...03 down to ...01, newest modify date first, so
			// the last object is the one only one day past the base timestamp.
			assertTrue(log.contains("1st Object Id : 0900000512345603"), log);
			assertTrue(log.contains("2th Object Id : 0900000512345602"), log);
			assertTrue(log.contains("3th Object Id (Last Object) : 0900000512345601 - Modify Date: 2024-01-02 00:00:00 - Total Size: 6000000000"), log);
		} finally {
			admin("DROP DATABASE i5_batch WITH (FORCE)");
		}
	}
}
