/*
 * Runs ChangeRepoID end to end against two scratch databases built by Dbs, with every setting
 * coming from an options file. It also starts ChangeRepoID, Cloner and Cloner3 in child JVMs with
 * bad command lines and checks that each exits with status 1.
 */
package com.weldero.monorail.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ChangeRepoIDTest {
	@TempDir
	Path dir;

	/**
	 * Settings from the options file (invalidate-views among them); the table list comes from the target, whose
	 * aspect table the source lacks: that one table fails in the report, the others still count.
	 */
	@Test
	void clonesTheTargetsTablesFromTheOptionsFile() throws Exception {
		// The target comes from Dbs.TGT, whose aspect table dmi_0300000700000002_s has no
		// counterpart in the source built from Dbs.SRC.
		Dbs.create("i7_r1s", Dbs.SRC);
		Dbs.create("i7_r1t", Dbs.TGT);
		Path opts = dir.resolve("options.properties");
		Files.writeString(opts, String.join("\n", "source-driver=org.postgresql.Driver", "source-connection=" + Dbs.URL + "i7_r1s",
				"source-user=monorail", "source-password=monorail", "source-table-prefix=public.", "target-driver=org.postgresql.Driver",
				"target-connection=" + Dbs.URL + "i7_r1t", "target-user=monorail", "target-password=monorail", "target-table-prefix=public.",
				"invalidate-views=true"));
		// The options file is passed through the system property named DEFAULT_OPTIONS, and the
		// only command-line option is the report path. finally clears the property so later tests
		// in this JVM do not read the file.
		System.setProperty(ChangeRepoID.DEFAULT_OPTIONS, opts.toString());
		try {
			ChangeRepoID.main(new String[] {"-rf", dir.resolve("report.txt").toString()});

			// The two source documents plus the aspect type row show that the source's rows
			// reached the target.
			assertEquals(List.of("0900000712345678", "0900000712345679", "6a00000700000001"),
					Dbs.column("i7_r1t", "SELECT r_object_id FROM dm_sysobject_s ORDER BY 1"));
			// Because of invalidate-views=true, views_valid is 0 on every dm_type_s row.
			assertEquals(List.of("0"), Dbs.column("i7_r1t", "SELECT DISTINCT views_valid FROM dm_type_s"));
			String report = Files.readString(dir.resolve("report.txt"));
			// A limit of -1 keeps trailing empty parts, so the part count minus one is the exact
			// number of failures. Exactly one is expected.
			assertEquals(1, report.split("ERROR checking table", -1).length - 1, report);
			assertTrue(report.contains("ERROR checking table: dmi_0300000700000002_s"), report);
			// (?s) lets .* cross line breaks. The line for dmr_content_s, with counts 0 and 0,
			// must still read OK.
			assertTrue(report.matches("(?s).*dmr_content_s/public.dmr_content_s +0 +0 OK.*"), report);
		} finally {
			System.clearProperty(ChangeRepoID.DEFAULT_OPTIONS);
			Dbs.drop("i7_r1s");
			Dbs.drop("i7_r1t");
		}
	}

	/** A non-numeric batch limit, or an option given last without its value, ends each clone tool with status 1. */
	@ParameterizedTest
	@CsvSource({ "ChangeRepoID, -bl, many", "Cloner, -sd, ''", "Cloner3, -sd, ''" })
	void invalidParametersEndTheRunWithAnError(String tool, String option, String value) throws Exception {
		// The tool runs in a child JVM on the test classpath so that its exit status can be read
		// from the process.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "com.weldero.monorail.clone." + tool, option));
		// An empty CSV value means the option is the last argument, with no value after it.
		if (!value.isEmpty())
			cmd.add(value);
		// Output and errors go to out.txt, whose text becomes the failure message when the status
		// is not 1.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertEquals(1, p.waitFor(), Files.readString(dir.resolve("out.txt")));
	}
}
