package com.weldero.monorail.tools.util.queries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JdbcSourceTest {

	@Test
	void rowsAreKeyedInLowerCaseAndHasNextEndsWithTheRows() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/repo_src", "monorail", "monorail")) {
			JdbcSource src = new JdbcSource();
			src.init(c, "SELECT '0600001100000001' AS \"R_OBJECT_ID\"");
			assertTrue(src.hasNext());
			Map row = src.next();
			assertEquals("0600001100000001", row.get("r_object_id"));
			assertFalse(src.hasNext());
			src.close();
		}
	}
}
