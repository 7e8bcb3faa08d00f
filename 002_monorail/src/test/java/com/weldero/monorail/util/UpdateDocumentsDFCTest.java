/*
 * Runs UpdateDocumentsDFC twice against one Mongo database, first with the src role and then with
 * the trg role, and checks that the shorter target file ends up holding the source file's text.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

class UpdateDocumentsDFCTest {

	@Test
	void copiesTheSourceContentIntoTheTargetObject(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src")), tgt = Files.createDirectories(dir.resolve("tgt"));
		Path temp = Files.createDirectories(dir.resolve("temp"));
		Files.writeString(src.resolve(DfcTestDocument.DOC), "hello world");
		Files.writeString(tgt.resolve(DfcTestDocument.DOC), "hello");
		String settings = DfcTestDocument.setUp(src, tgt);
		System.setProperty("TEMP_LOC", temp.toString());
		try (MongoClient m = new MongoClient("127.0.0.1", 27017)) {
			MongoDatabase db = m.getDatabase("i6_ud");
			db.drop();
			// The only record in hash_result_dfc names the document and marks its file sizes as
			// not matching.
			db.getCollection("hash_result_dfc").insertOne(new Document("ObjectID", DfcTestDocument.DOC).append("FileSizeMatches", false));

			// The source-side run comes first and the target-side run second, and the file is
			// checked only after both.
			UpdateDocumentsDFC.main(DfcTestDocument.args("i6_ud", "src", "repo_src"));
			UpdateDocumentsDFC.main(DfcTestDocument.args("i6_ud", "trg", "repo_tgt"));
			assertEquals("hello world", Files.readString(tgt.resolve(DfcTestDocument.DOC)));
		} finally {
			// Whatever happens, finally sets dfc.stub.properties to the settings that setUp
			// returned.
			System.setProperty("dfc.stub.properties", settings);
		}
	}
}
