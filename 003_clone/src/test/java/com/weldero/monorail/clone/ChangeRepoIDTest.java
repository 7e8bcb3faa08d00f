package com.weldero.monorail.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeRepoIDTest {
	@TempDir
	Path dir;

	/**
	 * Settings from the options file (invalidate-views among them); the table list comes from the target, whose
	 * aspect table the source lacks: that one table fails in the report, the others still count.
	 */
	@Test
	void clonesTheTargetsTablesFromTheOptionsFile() throws Exception {
		Dbs.create("i7_r1s", Dbs.SRC);
		Dbs.create("i7_r1t", Dbs.TGT);
		Path opts = dir.resolve("options.properties");
		Files.writeString(opts, String.join("\n", "source-driver=org.postgresql.Driver", "source-connection=" + Dbs.URL + "i7_r1s",
				"source-user=monorail", "source-password=monorail", "source-table-prefix=public.", "target-driver=org.postgresql.Driver",
				"target-connection=" + Dbs.URL + "i7_r1t", "target-user=monorail", "target-password=monorail", "target-table-prefix=public.",
				"invalidate-views=true"));
		System.setProperty(ChangeRepoID.DEFAULT_OPTIONS, opts.toString());
		try {
			ChangeRepoID.main(new String[] {"-rf", dir.resolve("report.txt").toString()});

			assertEquals(List.of("0900000712345678", "0900000712345679", "6a00000700000001"),
					Dbs.column("i7_r1t", "SELECT r_object_id FROM dm_sysobject_s ORDER BY 1"));
			assertEquals(List.of("0"), Dbs.column("i7_r1t", "SELECT DISTINCT views_valid FROM dm_type_s"));
			String report = Files.readString(dir.resolve("report.txt"));
			assertEquals(1, report.split("ERROR checking table", -1).length - 1, report);
			assertTrue(report.contains("ERROR checking table: dmi_0300000700000002_s"), report);
			assertTrue(report.matches("(?s).*dmr_content_s/public.dmr_content_s +0 +0 OK.*"), report);
		} finally {
			System.clearProperty(ChangeRepoID.DEFAULT_OPTIONS);
			Dbs.drop("i7_r1s");
			Dbs.drop("i7_r1t");
		}
	}

	@Test
	void aNonNumericBatchLimitEndsTheRunWithAnError() throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				ChangeRepoID.class.getName(), "-bl", "many").redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertEquals(1, p.waitFor(), Files.readString(dir.resolve("out.txt")));
	}
}
