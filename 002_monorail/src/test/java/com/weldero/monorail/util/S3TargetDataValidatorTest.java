/*
 * Prepares repo_tgt rows, a format, two buckets and a file share, then runs S3TargetDataValidator
 * twice with the same arguments except the source file system: first AMAZONS3, then NAS. Each run
 * writes a CSV and a summary, which report reads and deletes. The first column is the
 * i_chronicle_id of ID2, chosen through src.id.tablename and src.id.tablefield. Matching content
 * gives YES; differing or missing content gives NO, with NA in place of a missing hash.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each load document's source (an S3 bucket, then a file share) against the S3 target; ids from repo_tgt. */
class S3TargetDataValidatorTest {

	/**
	 * ID1 is sysId with its first two characters replaced by 06; for example, 0900000512345611
	 * gives 0600000512345611.
	 */
	static Document load(String sysId, String oldId, String newId, String format) {
		return new Document("ID1", EncryptionUtils.encrypt("06" + sysId.substring(2))).append("ID2", EncryptionUtils.encrypt(sysId))
				.append("oldId", oldId).append("newId", newId).append("format", format).append("status", "copied");
	}

	/**
	 * Returns the CSV lines with the whole summary text appended as a final element, and deletes
	 * both files so the next run starts fresh.
	 */
	static List<String> report() throws Exception {
		File csv = new File("HashComparisionReport_PostMigration.csv"), txt = new File("ComparisonSummaryReport_PostMigration.txt");
		List<String> lines = Files.readAllLines(csv.toPath());
		lines.add(Files.readString(txt.toPath()));
		csv.delete();
		txt.delete();
		return lines;
	}

	@Test
	void comparesEachLoadDocumentsSourceWithTheTarget(@TempDir Path dir) throws Exception {
		String src = StandIns.bucket("i5-tdv-src"), trg = StandIns.bucket("i5-tdv-trg");
		StandIns.S3.putObject(src, "old/1.dat", "one");
		StandIns.S3.putObject(trg, "new/1.dat", "one");
		StandIns.S3.putObject(src, "old/2.dat", "two");
		// The same key pair as above but with different content, which should produce a NO row.
		StandIns.S3.putObject(trg, "new/2.dat", "zwei");
		Path nas = dir.resolve("nas/00/00/01");
		Files.createDirectories(nas);
		// 266 in hex is 10a; padded to 00010a and split into pairs, it gives 00/00/01/0a, and the
		// format's extension adds .txt.
		Files.writeString(nas.resolve("0a.txt"), "one");
		// Clears rows in this id range left by earlier runs before inserting them again.
		StandIns.sql("DELETE FROM dm_sysobject_s WHERE r_object_id LIKE '09000005123456%'");
		StandIns.sql("DELETE FROM dm_format_s WHERE r_object_id = '2700000512345601'");
		// Each row maps a load ID2 to the i_chronicle_id that the report shows as its first
		// column.
		StandIns.sql("INSERT INTO dm_sysobject_s (r_object_id, i_chronicle_id) VALUES (?, ?)", new Object[] { "0900000512345611", "0900000500000011" },
				new Object[] { "0900000512345612", "0900000500000012" }, new Object[] { "0900000512345613", "0900000500000013" });
		// Gives format 2700000512345601 the txt extension used to build file names on the share.
		StandIns.sql("INSERT INTO dm_format_s (r_object_id, name, dos_extension) VALUES ('2700000512345601', 'i5text', 'txt')");
		String params = StandIns.params(dir.toFile(), src, trg, "src.id.tablename=dm_sysobject_s", "src.id.tablefield=i_chronicle_id",
				"src.nas.prefix=" + dir.resolve("nas"));
		MongoDatabase db = StandIns.db("i5_tdv");
		// A row that FileHashComparision wrote to the same collection.
		db.getCollection("hash_result").insertOne(new Document("contentID", "0600000512345699").append("comparisionstatus", "SUCCESS"));
		db.getCollection("load").insertMany(List.of(load("0900000512345611", "old/1.dat", "new/1.dat", "2700000512345601"),
				load("0900000512345612", "old/2.dat", "new/2.dat", "2700000512345601"),
				// Its source object is missing: never compared, so no match.
				load("0900000512345613", "old/3.dat", "new/3.dat", "2700000512345601")));
		// -sfs is the last item, so each run appends its own source file system value.
		String[] run = StandIns.args(StandIns.tgt(), StandIns.mongo("i5_tdv"), new String[] { "-spf", params, "-cs", "copied", "-tfs", "AMAZONS3", "-sfs" });

		S3TargetDataValidator.main(StandIns.args(run, new String[] { "AMAZONS3" }));
		List<String> s3 = report();
		// The header, three rows and the summary text make 5 elements.
		assertEquals(5, s3.size(), s3.toString());
		// The sixth field, the target hash, is taken from the line itself, so the assertion holds
		// whatever that hash is.
		assertTrue(s3.get(1).startsWith("\"0900000500000011\",\"old/1.dat\",") && s3.get(1).endsWith(",\"0900000512345611\",\"new/1.dat\","
				+ s3.get(1).split(",")[5] + ",\"YES\""), s3.get(1));
		assertTrue(s3.get(2).startsWith("\"0900000500000012\",\"old/2.dat\",") && s3.get(2).endsWith("\"NO\""), s3.get(2));
		// old/3.dat was never uploaded, so its source hash is NA and the row is NO.
		assertTrue(s3.get(3).startsWith("\"0900000500000013\",\"old/3.dat\",\"NA\",") && s3.get(3).endsWith("\"NO\""), s3.get(3));
		// Three rows: one match and two mismatches.
		assertTrue(s3.get(4).contains("3                   1                  2"), s3.get(4));

		// From a file share: data ticket 266 is nas/00/00/01/0a with the format's extension.
		db.getCollection("hash_result").deleteMany(new Document("SourceId", new Document("$exists", true)));
		// Emptied so that the NAS run sees only the two documents below.
		db.getCollection("load").deleteMany(new Document());
		// Ticket 267 (nas/00/00/01/0b) and new/3.dat are both missing: still no match.
		db.getCollection("load").insertMany(List.of(load("0900000512345611", "266", "new/1.dat", "2700000512345601"),
				load("0900000512345613", "267", "new/3.dat", "2700000512345601")));
		S3TargetDataValidator.main(StandIns.args(run, new String[] { "NAS" }));
		List<String> fromNas = report();
		// The header, two rows and the summary make 4 elements.
		assertEquals(4, fromNas.size(), fromNas.toString());
		assertTrue(fromNas.get(1).startsWith("\"0900000500000011\",\"266\",") && fromNas.get(1).endsWith("\"YES\""), fromNas.get(1));
		// Both hashes are NA, because neither the share file for 267 nor new/3.dat exists.
		assertTrue(fromNas.get(2).startsWith("\"0900000500000013\",\"267\",\"NA\",") && fromNas.get(2).endsWith("\"NA\",\"NO\""), fromNas.get(2));
	}
}
