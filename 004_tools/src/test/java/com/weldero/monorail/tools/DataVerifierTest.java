/*
 * Puts one dm_document row into MongoDB, with fields built to break the target's limits, and
 * checks which problems DataVerifier logs for it. One test writes a defaults file beside the test
 * classes to set an override on subject. The other builds the verifier through its constructor to
 * pass the byte-length flag, a schema and a domain.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

class DataVerifierTest {

	static String[] args(String... more) {
		try (MongoClient m = StandInServers.mongo()) {
			MongoDatabase db = m.getDatabase("i6_dv");
			db.drop();
			// The load entry makes dm_document a type to verify, and its values are kept in
			// dm_document_sp and dm_document_rp.
			db.getCollection("load").insertOne(new Document("type", "dm_document"));
			// Each value aims at one check. object_name is 300 characters against a 255 limit, and
			// the date uses dots. r_link_cnt is not a number. -2.5 is accepted for
			// r_full_content_size, while yes is reported for i_is_deleted. owner_name names a user
			// the target lacks, and subject is 200 characters.
			db.getCollection("dm_document_sp").insertOne(new Document("r_object_id", "0900000600000001")
					.append("object_name", "x".repeat(300)).append("owner_name", "i6_nouser")
					.append("r_modify_date", "17.12.2026").append("r_link_cnt", "abc").append("subject", "s".repeat(200))
					.append("r_full_content_size", "-2.5").append("i_is_deleted", "yes"));
			db.getCollection("dm_document_rp").insertOne(new Document("r_object_id", "0900000600000001").append("keywords", "k".repeat(49)));
		}
		return StandInServers.concat(StandInServers.mongoArgs("i6_dv"), StandInServers.jdbcArgs(), new String[] { "-rn", "repo_tgt", "-ru", "dmadmin", "-rp", "dmadmin" }, more);
	}

	@Test
	void reportsTheRowsThatDoNotFitTheTarget() throws Exception {
		List<String> log = StandInServers.log(DataVerifier.class.getName());
		// The defaults file sits at the root of the test class path. It is deleted in the finally
		// so the other test runs without the override.
		Path defaults = Paths.get(DataVerifierTest.class.getResource("/").toURI()).resolve("defaults_dm_document.properties");
		Files.writeString(defaults, "subject=override:none\n");
		try {
			DataVerifier.main(args());
		} finally {
			Files.delete(defaults);
		}
		String all = String.join("\n", log);
		assertTrue(all.contains("Problem with field: object_name, Field should not exceed 255 characters"), all);
		assertTrue(all.contains("Problem with field: r_modify_date, Field does not match EMA data format"), all);
		assertTrue(all.contains("Problem with field: r_link_cnt, Value is non-numeric"), all);
		assertTrue(!all.contains("Problem with field: r_full_content_size") && all.contains("Problem with field: i_is_deleted,"), all);
		assertTrue(all.contains("Problem with field: keywords, Field should not exceed 48 characters"), all);
		assertTrue(all.contains("Property: owner_name Value: \"i6_nouser\" in collection i6_dv.dm_document_sp not found"), all);
		// With subject set to override:none, the verifier logs the override and reports nothing
		// for the 200-character subject.
		assertTrue(all.contains("Defaults file configured for override!") && !all.contains("Problem with field: subject"), all);
	}

	@Test
	void takesTheLongByteLengthFlagTheSchemaAndTheDomain() throws Exception {
		List<String> log = StandInServers.log(DataVerifier.class.getName());
		String settings = StandInServers.settings("repo_tgt.domain", "corp");
		try {
			DataVerifier verifier = new DataVerifier(args("--byte-length-check", "-ds", "public", "-d", "corp"));
			// -ds public gives the schema with a trailing dot, ready to go in front of table
			// names.
			assertEquals("public.", verifier.getSchema());
			verifier.run();
		} finally {
			System.setProperty("dfc.stub.properties", settings);
		}
		String all = String.join("\n", log);
		assertTrue(all.contains("Starting Extended Byte Length Checks for i6_dv.dm_document_sp"), all);
		// The same 300-character object_name also fails the UTF-8 length check that the flag turns
		// on.
		assertTrue(all.contains("Problem with field: object_name, String converted to UTF-8 is too long"), all);
		assertTrue(all.contains("Final complete"), all);
	}
}
