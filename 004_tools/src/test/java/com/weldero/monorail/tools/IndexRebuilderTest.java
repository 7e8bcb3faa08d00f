/*
 * Seeds one index definition into the repo_src index tables and runs IndexRebuilder over JDBC. It
 * then checks the create-index statement and the ending of the plsql script it writes. A second
 * test checks the usage text that -h prints to stderr.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexRebuilderTest {
	/**
	 * Deletes both the _s and _r rows of the test index. It runs before seeding, so a row left by
	 * an earlier failed run cannot clash, and again in finally.
	 */
	static final String CLEAN = "DELETE FROM dmi_index_r WHERE r_object_id = '1f00001200000002';"
			+ "DELETE FROM dmi_index_s WHERE r_object_id = '1f00001200000002';";

	@Test
	void writesCreateIndexScript(@TempDir Path dir) throws Exception {
		// The index row takes its type id from the dm_type_s row of dm_sysobject and is unique
		// with one attribute. The _r row names that attribute.
		TestDatabases.exec("repo_src", CLEAN + "INSERT INTO dmi_index_s (r_object_id, index_type, name, is_unique, attr_count, use_id_col)"
				+ " SELECT '1f00001200000002', r_object_id, 'i12_test_idx', 1, 1, 1 FROM dm_type_s WHERE name = 'dm_sysobject';"
				+ "INSERT INTO dmi_index_r VALUES ('1f00001200000002', 0, 0)");
		try {
			Path script = dir.resolve("index.sql");
			IndexRebuilder.main(new String[] { "-d", "org.postgresql.Driver", "-c", TestDatabases.URL + "repo_src", "-u", "monorail",
					"-p", "monorail", "-sc", "plsql", script.toString() });
			String text = Files.readString(script);
			// The index is created on dm_sysobject_s, r_object_id first, with each column on its
			// own line.
			assertTrue(text.contains("CREATE UNIQUE NONCLUSTERED INDEX i12_test_idx ON dm_sysobject_s\n(r_object_id ASC,\nobject_name ASC\n)"), text);
			// The plsql script must close with GO, then commit;, then a line holding one dot.
			assertTrue(text.endsWith("GO\ncommit;\n.\n"), text);
		} finally {
			TestDatabases.exec("repo_src", CLEAN);
		}
	}

	@Test
	void usageMarksScriptMandatory() {
		String usage = TestDatabases.stderr(() -> IndexRebuilder.main(new String[] { "-h" }));
		// -sc takes two values, the language and the file name, and usage marks it mandatory.
		assertTrue(usage.contains("-sc (--script) <lang> <filename>   [MANDATORY]"), usage);
	}
}
