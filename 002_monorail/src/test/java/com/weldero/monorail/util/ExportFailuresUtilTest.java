/*
 * Adds two load documents with encrypted ids, one with status copyfailed and one with copied, runs
 * ExportFailuresUtil for copyfailed, and reads the CSV it writes to the working directory. The
 * expected file has a header and only the copyfailed row, with ID2 as ObjectID and ID1 as
 * ContentID, both decrypted.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class ExportFailuresUtilTest {

	@Test
	void writesTheLoadDocumentsOfTheStatusWithTheirIdsDecrypted() throws Exception {
		MongoDatabase db = StandIns.db("i5_export");
		db.getCollection("load").insertMany(List.of(
				new Document("ID1", EncryptionUtils.encrypt("0600000512345601")).append("ID2", EncryptionUtils.encrypt("0900000512345601"))
						.append("format", "pdf").append("status", "copyfailed"),
				new Document("ID1", EncryptionUtils.encrypt("0600000512345602")).append("ID2", EncryptionUtils.encrypt("0900000512345602"))
						.append("format", "txt").append("status", "copied")));
		// The file is read and deleted before the assertion, so a failing comparison does not
		// leave it behind for the next run.
		File csv = new File("FailuresExtract.csv");
		ExportFailuresUtil.main(StandIns.args(StandIns.mongo("i5_export"), new String[] { "-cs", "copyfailed" }));
		List<String> lines = Files.readAllLines(csv.toPath());
		csv.delete();
		assertEquals(List.of("\"ObjectID\",\"ContentID\",\"Format\"", "\"0900000512345601\",\"0600000512345601\",\"pdf\""), lines);
	}
}
