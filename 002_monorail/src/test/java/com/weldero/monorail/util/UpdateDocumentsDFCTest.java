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
		Files.writeString(src.resolve(I6Dfc.DOC), "hello world");
		Files.writeString(tgt.resolve(I6Dfc.DOC), "hello");
		String settings = I6Dfc.setUp(src, tgt);
		System.setProperty("TEMP_LOC", temp.toString());
		try (MongoClient m = new MongoClient("127.0.0.1", 27017)) {
			MongoDatabase db = m.getDatabase("i6_ud");
			db.drop();
			db.getCollection("hash_result_dfc").insertOne(new Document("ObjectID", I6Dfc.DOC).append("FileSizeMatches", false));

			UpdateDocumentsDFC.main(I6Dfc.args("i6_ud", "src", "repo_src"));
			UpdateDocumentsDFC.main(I6Dfc.args("i6_ud", "trg", "repo_tgt"));
			assertEquals("hello world", Files.readString(tgt.resolve(I6Dfc.DOC)));
		} finally {
			System.setProperty("dfc.stub.properties", settings);
		}
	}
}
