/*
 * Recreates one document in repo_src and writes 5 bytes of content under
 * ../stubs/target/run/content, named by its id. It adds two load documents for it, only one with
 * status copied, and runs FileHashComparisionDFC in src mode without -fs. hash_result_dfc must end
 * with exactly one row: the copied document's content id, its hash and matching 5-byte sizes.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The DFC variant's sample with its default size (-fs 5000) larger than the load collection, in source mode. */
class FileHashComparisionDFCSampleTest {

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void samplesNoMoreThanTheDocumentsOfTheStatus(@TempDir Path dir) throws Exception {
		String id = "0900000512345661";
		// Deletes before inserting, dm_document_s before dm_sysobject_s, so each rerun starts from
		// the same rows.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/repo_src", "monorail", "monorail")) {
			c.createStatement().execute("DELETE FROM dm_document_s WHERE r_object_id = '" + id + "'");
			c.createStatement().execute("DELETE FROM dm_sysobject_s WHERE r_object_id = '" + id + "'");
			c.createStatement().execute("INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type) VALUES ('" + id + "', 'i5', 'dm_document')");
			c.createStatement().execute("INSERT INTO dm_document_s (r_object_id) VALUES ('" + id + "')");
		}
		Path content = Path.of("../stubs/target/run/content", id);
		Files.createDirectories(content.getParent());
		// "hello" is 5 bytes, equal to the size in the load documents, so FileSizeMatches is
		// expected to be true.
		Files.writeString(content, "hello");
		MongoDatabase db = StandIns.db("i5_fhcdfc");
		// Both documents share ID2 but differ in ID1 and status, so the single expected row shows
		// that only the copied one was sampled.
		db.getCollection("load").insertMany(List.of(
				new Document("ID1", EncryptionUtils.encrypt("0600000512345661")).append("ID2", EncryptionUtils.encrypt(id)).append("status", "copied").append("size", 5L),
				new Document("ID1", EncryptionUtils.encrypt("0600000512345662")).append("ID2", EncryptionUtils.encrypt(id)).append("status", "other").append("size", 5L)));
		// TEMP_LOC is set to the JUnit temporary directory, which is removed after the test.
		System.setProperty("TEMP_LOC", dir.toString());

		FileHashComparisionDFC.main(StandIns.args(StandIns.mongo("i5_fhcdfc"), new String[] { "-mo", "src", "-cs", "copied", "-rn", "repo_src", "-ru", "dmadmin", "-rp", "dmadmin" }));

		assertEquals(List.of(new Document("ObjectID", id).append("ContentID", "0600000512345661").append("SourceHash", ChecksumUtil.generateChecksum(content.toString()))
				.append("ContentSize", 5L).append("FileSize", 5L).append("FileSizeMatches", true)),
				db.getCollection("hash_result_dfc").find().projection(new Document("_id", 0)).into(new ArrayList<>()));
		// The file is deleted only after the assertion passes. A failed run leaves it in place,
		// and the next run overwrites it.
		Files.delete(content);
	}
}
