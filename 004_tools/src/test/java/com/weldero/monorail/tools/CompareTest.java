/*
 * Checks the Compare tool on pairs of MongoDB collections. Each pair is an .ORIG collection
 * holding the original object and a plain collection holding its new state, and there are pairs
 * for a document, a folder and groups. One shared setup loads the folder SQL script, writes a
 * properties file that the tool finds through a system property, and fills the collections. Each
 * test then runs Compare with the Mongo options plus its own, and reads the result from captured
 * stdout or from log lines.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

class CompareTest {

	/**
	 * These Mongo options for the i6_cmp database go in front of each run's own arguments in
	 * compare.
	 */
	static final String[] MONGO = StandInServers.mongoArgs("i6_cmp");

	@BeforeAll
	static void data(@TempDir Path dir) throws Exception {
		StandInServers.script(StandInServers.SRC, "/i6/folders.sql");
		Path config = dir.resolve("cp.properties");
		// The config sets the logger the processor reports to, lists r_modify_date as an expected
		// modification and owner_name as a user field, and maps srcuser to tgtuser. This is why
		// the processor test counts only two issues, although owner_name and r_modify_date also
		// differ between the pair.
		Files.writeString(config, "output-logger=i6.compare\nexpected-mods-list=r_modify_date\nuser-field-list=owner_name\nusermap.srcuser=tgtuser\n");
		System.setProperty("IGNORELIST_CP_CONFIG", config.toString());
		try (MongoClient m = StandInServers.mongo()) {
			MongoDatabase db = m.getDatabase("i6_cmp");
			db.drop();
			String id = "0900000600000105";
			// The original has a null title where the new document has no title field, and subject
			// goes from a to b; these are the two unexpected differences.
			db.getCollection("dm_document_sp.ORIG").insertOne(new Document("r_object_id", id).append("object_name", "d1").append("title", null)
					.append("subject", "a").append("owner_name", "srcuser").append("r_modify_date", "2026/01/01 00:00:00"));
			db.getCollection("dm_document_sp").insertOne(new Document("r_object_id", id).append("object_name", "d1")
					.append("subject", "b").append("owner_name", "tgtuser").append("r_modify_date", "2026/02/02 00:00:00"));
			db.getCollection("dm_folder_sp.ORIG").insertOne(new Document("r_object_id", "0b00000600000104").append("object_name", "A"));
			db.getCollection("dm_folder_sp").insertOne(new Document("r_object_id", "0b00000600000104").append("object_name", "A2"));
			db.getCollection("dm_group_sp.ORIG").insertOne(new Document("r_object_id", "1200000600000001").append("group_name", "i6_grp").append("description", "old"));
			db.getCollection("dm_group_sp").insertOne(new Document("r_object_id", "1200000600000001").append("group_name", "i6_grp"));
			// This is a second group with the same group_name but another id, in a collection of a
			// different type, for the compare-by-name test.
			db.getCollection("i6_group_sp").insertOne(new Document("r_object_id", "1200000600000002").append("group_name", "i6_grp").append("description", "new"));
		}
	}

	static String compare(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// stdout is swapped so the folder comparison's printed diff can be returned, and the
		// finally restores it even when Compare throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Compare.main(StandInServers.concat(MONGO, args));
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void comparesDocumentsAndFoldersInMongoAndAgainstTheDatabase() {
		// Collection of the COMPARE logger's messages starts before the runs, because the database
		// comparison's difference is asserted from that log.
		List<String> engine = StandInServers.log("COMPARE");
		String folders = compare("-ot", "dm_folder", "-nt", "dm_folder", "-o", "0b00000600000104", "-bt", "folder");
		assertTrue(folders.contains("Modified: object_name, Original Value: 'A', New Value: 'A2'"), folders);

		// The -td, -tc, -tu and -tp options also compare the document against the database. In the
		// expected r_modify_date line, the original value is the Mongo value rewritten with
		// dashes, and the new value matches neither Mongo document.
		compare("-ot", "dm_document", "-nt", "dm_document", "-o", "0900000600000105", "-td", "org.postgresql.Driver",
				"-tc", StandInServers.SRC, "-tu", "monorail", "-tp", "monorail");
		String all = String.join("\n", engine);
		assertTrue(all.contains("Modified: r_modify_date, Original Value: '2026-02-02 00:00:00', New Value: '2026-02-03 04:05:06'"), all);
	}

	@Test
	void theProcessorReportsEveryUnexpectedDifference() {
		List<String> report = StandInServers.log("i6.compare");
		// -cp names the processor class. Its report goes to the logger set in the config and ends
		// with per-object and total issue counts.
		compare("-ot", "dm_document", "-nt", "dm_document", "-o", "0900000600000105", "-cp", CloneDocCompProcessor.class.getName());
		String all = String.join("\n", report);
		assertTrue(all.contains("Error: unexpected property modification: Modified: subject, Original Value: 'a', New Value: 'b'"), all);
		assertTrue(all.contains("Error: unexpected property modification: Deleted: title"), all);
		assertTrue(all.contains("1 object(s) have errors") && all.contains("2 total issue(s) found"), all);
	}

	@Test
	void comparesGroupsFoundByName() {
		List<String> engine = StandInServers.log("COMPARE");
		// -fbn looks the group up by group_name. Because of that, the differing r_object_id values
		// are themselves reported, as a modified object_id.
		compare("-ot", "dm_group", "-nt", "i6_group", "-o", "i6_grp", "-bt", "group", "-fbn");
		String all = String.join("\n", engine);
		assertTrue(all.contains("Modified: object_id, Original Value: '1200000600000001', New Value: '1200000600000002'"), all);
		assertTrue(all.contains("Modified: description, Original Value: 'old', New Value: 'new'"), all);
	}
}
