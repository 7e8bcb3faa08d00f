/*
 * Runs Cloner over scratch databases from Dbs in four cases. A full clone writes a table map and a
 * report and repairs ids. A clone reads a prewritten map and copies one segmented aspect table. A
 * child JVM's exit status shows a validation failure. A missing source driver prints the usage.
 */
package com.weldero.monorail.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.monorail.clone.utils.TableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClonerTest {
	@TempDir
	Path dir;

	@Test
	void clonesEveryTableWritesTheMapAndRepairs() throws Exception {
		// A true and a NULL boolean must arrive as they are.
		Dbs.create("i7_c1s", Dbs.SRC + "UPDATE dm_sysobject_s SET i_is_deleted = true WHERE r_object_id = '0900000712345678';"
				+ "INSERT INTO dm_acl_r (r_object_id, i_position, r_is_group) VALUES ('4500000700000001', -1, true), ('4500000700000001', -2, NULL);");
		Dbs.create("i7_c1t", Dbs.TGT);
		try {
			List<String> args = Dbs.cloneArgs("i7_c1s", "i7_c1t");
			args.addAll(List.of("-tm", dir.resolve("map.properties").toString(), "-rf", dir.resolve("report.txt").toString()));
			// -tm names the file the table map is written to, and -rf names the report file.
			Cloner.main(args.toArray(new String[0]));

			assertEquals(List.of("0900000712345678", "0900000712345679"),
					Dbs.column("i7_c1t", "SELECT r_object_id FROM dm_document_s WHERE r_object_id LIKE '09000007%' ORDER BY 1"));
			// The aspect's rows land in the target's table for the same aspect, and the target's
			// stale row 0900000700000099 is gone, so only the source row remains.
			assertEquals(List.of("0900000712345678"), Dbs.column("i7_c1t", "SELECT r_object_id FROM dmi_0300000700000002_s"));
			// i_sharing_type changes from the source id 0300000700000011 to 0300000700000012, the
			// target's id for the type with the same name, i7_sd_type.
			assertEquals(List.of("0300000700000012"),
					Dbs.column("i7_c1t", "SELECT i_sharing_type FROM dmc_wfsd_element_parent_s WHERE r_object_id = '0000000700000001'"));
			// "t" and "f" are PostgreSQL's text form of booleans. Ordering by id puts ...678, the
			// row set to true, first.
			assertEquals(List.of("t", "f"), Dbs.column("i7_c1t", "SELECT i_is_deleted FROM dm_document_s JOIN dm_sysobject_s USING (r_object_id) ORDER BY r_object_id"));
			// Sorting by i_position descending puts -1 before -2, so the values must read true,
			// then NULL.
			assertEquals(Arrays.asList("t", null), Dbs.column("i7_c1t", "SELECT r_is_group FROM dm_acl_r ORDER BY i_position DESC"));
			// The source alias_set_id 6600000700000001 arrives as the all-zero id.
			assertEquals(List.of("0000000000000000"), Dbs.column("i7_c1t", "SELECT alias_set_id FROM dm_user_s WHERE r_object_id = '1100000700000001'"));
			// i_attr_def keeps the target's own aspect table name.
			assertEquals(List.of("dmi_0300000700000002"), Dbs.column("i7_c1t", "SELECT i_attr_def FROM dmc_aspect_type_s WHERE r_object_id = '6a00000700000001'"));
			// The map file records the aspect's target table as entry 0.
			assertTrue(Files.readString(dir.resolve("map.properties")).contains("table.0.targetTableName=dmi_0300000700000002"));
			assertTrue(Files.readString(dir.resolve("report.txt")).contains("ALL TABLES CLONED OK"));
		} finally {
			Dbs.drop("i7_c1s");
			Dbs.drop("i7_c1t");
		}
	}

	/** A map written with -tm comes back whole with -rtm; a segmented mapped aspect table is emptied under its target name. */
	@Test
	void readMapAndSegmentedAspectTable() throws Exception {
		Dbs.create("i7_c2s", Dbs.SRC);
		Dbs.create("i7_c2t", Dbs.TGT);
		try {
			// The map is stored with TableMap.store and read back through the path constructor
			// before Cloner gets it with -rtm.
			TableMap written = new TableMap();
			written.addEntry("i7_aspect", "dmi_0300000700000001", "dmi_0300000700000002");
			File map = dir.resolve("map.properties").toFile();
			written.store(new java.io.FileWriter(map), "# i7");
			assertNotNull(new TableMap(map.getPath()).getEntryForAspectName("i7_aspect"));

			List<String> args = Dbs.cloneArgs("i7_c2s", "i7_c2t");
			// One thread runs the segments in order (see INIT_PAUSE in the README).
			args.addAll(List.of("-rtm", map.getPath(), "-st", "dmi_0300000700000001_s", "-th", "1"));
			Cloner.main(args.toArray(new String[0]));

			// The segmented aspect table, addressed by its target name, ends up holding only the
			// source row, with the stale row removed.
			assertEquals(List.of("0900000712345678"), Dbs.column("i7_c2t", "SELECT r_object_id FROM dmi_0300000700000002_s"));
		} finally {
			Dbs.drop("i7_c2s");
			Dbs.drop("i7_c2t");
		}
	}

	/** Basic validation fails on a source table missing in the target: the exit status must say so. */
	@Test
	void failedValidationExitsWithAnError() throws Exception {
		// i7_only_s exists only in the source, which is what basic validation should reject.
		Dbs.create("i7_c3s", Dbs.SRC + "CREATE TABLE i7_only_s (r_object_id dm_id);");
		Dbs.create("i7_c3t", Dbs.TGT);
		try {
			// Cloner runs in a child JVM so that its exit status can be read.
			List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), Cloner.class.getName()));
			cmd.addAll(Dbs.cloneArgs("i7_c3s", "i7_c3t"));
			cmd.addAll(List.of("-tm", dir.resolve("map.properties").toString()));
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
			// A nonzero status together with an empty target dm_document_s shows the run stopped
			// without copying documents.
			assertNotEquals(0, p.waitFor());
			assertEquals(List.of(), Dbs.column("i7_c3t", "SELECT r_object_id FROM dm_document_s"));
		} finally {
			Dbs.drop("i7_c3s");
			Dbs.drop("i7_c3t");
		}
	}

	@Test
	void missingMandatoryOptionPrintsTheUsage() {
		// System.err is swapped for a buffer and restored in finally, so the usage text can be
		// searched after main returns.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			List<String> args = Dbs.cloneArgs("i7_none", "i7_none");
			// Clearing the first two items removes -sd and its value, so the source driver is
			// missing. The database name i7_none is never created by this test.
			args.subList(0, 2).clear();
			args.addAll(List.of("-tm", dir.resolve("map.properties").toString()));
			Cloner.main(args.toArray(new String[0]));
		} finally {
			System.setErr(old);
		}
		// The specific error message and the option's line in the usage text must both appear.
		assertTrue(err.toString().contains("Source JDBC driver name must be provided!"));
		assertTrue(err.toString().contains("-sd (--source-driver)"));
	}
}
