/*
 * Runs Cloner3 between scratch databases from Dbs in three ways: a full clone that creates a
 * missing aspect table and copies a segmented table, a dry run, and a run configured only through
 * an options file that clones segmented audit rows.
 */
package com.weldero.monorail.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Cloner3Test {
	@TempDir
	Path dir;

	/**
	 * Starts from Dbs.cloneArgs, puts "public" into the value slot after -stp and after -ttp (each
	 * option's index plus one), and then appends the test's own options.
	 */
	private static String[] args(String src, String tgt, String... more) {
		List<String> args = Dbs.cloneArgs(src, tgt);
		args.set(args.indexOf("-stp") + 1, "public");
		args.set(args.indexOf("-ttp") + 1, "public");
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	/** Missing aspect table created (-att), a segmented table copied whole, the object model change committed. */
	@Test
	void clonesThroughTheShims() throws Exception {
		Dbs.create("i7_d1s", Dbs.SRC);
		Dbs.create("i7_d1t", Dbs.TGT);
		try {
			// -att creates the aspect table the target lacks, -st splits dm_sysobject_s into
			// segments, and -th 1 uses a single thread.
			Cloner3.main(args("i7_d1s", "i7_d1t", "-att", "-st", "dm_sysobject_s", "-th", "1"));

			assertEquals(List.of("0900000712345678", "0900000712345679", "6a00000700000001"),
					Dbs.column("i7_d1t", "SELECT r_object_id FROM dm_sysobject_s ORDER BY 1"));
			assertEquals(List.of("aspect value"), Dbs.column("i7_d1t", "SELECT i7_attr FROM dmi_0300000700000001_s"));
			// A length of 450 on dm_folder's r_folder_path in dm_type_r shows that the object
			// model change was committed.
			assertEquals(List.of("450"), Dbs.column("i7_d1t", "SELECT r.attr_length FROM dm_type_r r JOIN dm_type_s s USING (r_object_id) "
					+ "WHERE s.name = 'dm_folder' AND r.attr_name = 'r_folder_path'"));
		} finally {
			Dbs.drop("i7_d1s");
			Dbs.drop("i7_d1t");
		}
	}

	@Test
	void dryRunLeavesTheTargetAlone() throws Exception {
		Dbs.create("i7_d2s", Dbs.SRC);
		Dbs.create("i7_d2t", Dbs.TGT);
		try {
			// With -ibv and -dr, the target keeps only its own aspect type row, and dm_document_s
			// stays empty.
			Cloner3.main(args("i7_d2s", "i7_d2t", "-ibv", "-dr"));

			assertEquals(List.of("6a00000700000001"), Dbs.column("i7_d2t", "SELECT r_object_id FROM dm_sysobject_s"));
			assertEquals(List.of(), Dbs.column("i7_d2t", "SELECT r_object_id FROM dm_document_s"));
		} finally {
			Dbs.drop("i7_d2s");
			Dbs.drop("i7_d2t");
		}
	}

	/** ignore-basic-validation=true in the options file turns validation off; segmented audit tasks with no audit clause. */
	@Test
	void optionsFileAuditOnlySegmented() throws Exception {
		// The source gets two audit trail rows on top of the usual Dbs.SRC rows.
		Dbs.create("i7_d3s", Dbs.SRC + "INSERT INTO dm_audittrail_s (r_object_id, event_name) VALUES "
				+ "('5f00000700000001', 'dm_save'), ('5f00000700000002', 'dm_checkin');");
		Dbs.create("i7_d3t", Dbs.TGT);
		Path opts = dir.resolve("options.properties");
		Files.writeString(opts, String.join("\n", "source-driver=org.postgresql.Driver", "source-connection=" + Dbs.URL + "i7_d3s",
				"source-user=monorail", "source-password=monorail", "source-table-prefix=public", "target-driver=org.postgresql.Driver",
				"target-connection=" + Dbs.URL + "i7_d3t", "target-user=monorail", "target-password=monorail", "target-table-prefix=public",
				"ignore-basic-validation=true", "audit-only=true", "segment-tables=dm_audittrail_s", "thread-count=1"));
		System.setProperty(Cloner3.DEFAULT_OPTIONS, opts.toString());
		try {
			// No arguments are passed, so every setting, validation off included, comes from the
			// file named by DEFAULT_OPTIONS.
			Cloner3.main(new String[0]);

			// Both audit rows arrive, sorted by id.
			assertEquals(List.of("5f00000700000001", "5f00000700000002"), Dbs.column("i7_d3t", "SELECT r_object_id FROM dm_audittrail_s ORDER BY 1"));
		} finally {
			System.clearProperty(Cloner3.DEFAULT_OPTIONS);
			Dbs.drop("i7_d3s");
			Dbs.drop("i7_d3t");
		}
	}
}
