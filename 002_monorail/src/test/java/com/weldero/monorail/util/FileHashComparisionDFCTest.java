/*
 * Runs FileHashComparisionDFC twice over one load document. The src run stores SourceHash for the
 * repo_src content, and the trg run records IsHashSame against the repo_tgt content. The source
 * and target files differ in their last byte, so the result must be NO. waitFor polls for results
 * because rows may appear after main returns, and the DFC properties path is restored in finally.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;

class FileHashComparisionDFCTest {

	/**
	 * Polls up to 300 times at 100 ms intervals, about 30 seconds, for the DOC row holding field.
	 * It returns null on timeout, so the following assertNotNull reports the failure.
	 */
	static Document waitFor(MongoDatabase db, String field) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Document d = db.getCollection("hash_result_dfc").find(new Document("ObjectID", DfcTestDocument.DOC)).first();
			if (d != null && d.containsKey(field))
				return d;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void hashesTheSourceThenTheTargetContent(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src")), tgt = Files.createDirectories(dir.resolve("tgt"));
		Files.writeString(src.resolve(DfcTestDocument.DOC), "hello");
		Files.writeString(tgt.resolve(DfcTestDocument.DOC), "hellx");
		String settings = DfcTestDocument.setUp(src, tgt);
		System.setProperty("TEMP_LOC", dir.toString());
		try (MongoClient m = new MongoClient("127.0.0.1", 27017)) {
			MongoDatabase db = m.getDatabase("i6_fh");
			// Dropped first so that rows from an earlier run cannot satisfy waitFor.
			db.drop();
			db.getCollection("load").insertOne(new Document("status", "extracted").append("ID1", EncryptionUtils.encrypt("0600000600000105"))
					.append("ID2", EncryptionUtils.encrypt(DfcTestDocument.DOC)).append("size", 5L));

			// -fs -1 and -th 1 are passed here; the trg run passes only -th 1.
			FileHashComparisionDFC.main(DfcTestDocument.args("i6_fh", "src", "repo_src", "-fs", "-1", "-th", "1"));
			Document d = waitFor(db, "SourceHash");
			assertNotNull(d);
			assertEquals("0600000600000105", d.getString("ContentID"));
			assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", d.getString("SourceHash"));
			assertEquals(true, d.getBoolean("FileSizeMatches"));

			FileHashComparisionDFC.main(DfcTestDocument.args("i6_fh", "trg", "repo_tgt", "-th", "1"));
			d = waitFor(db, "IsHashSame");
			assertNotNull(d);
			assertEquals("NO", d.getString("IsHashSame"));
		} finally {
			System.setProperty("dfc.stub.properties", settings);
		}
	}
}
