/*
 * Fills a source and a target bucket under done/ and other/, runs S3ContentIntegrityValidator with
 * -cs done/, and checks hash_result along with the CSV report and summary text it writes to the
 * working directory. a.dat matches, b.dat differs in case, and other/c.dat lies outside the
 * prefix, so there are two rows. A second run with the source temp folder set to a file must mark
 * no row as matching.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.ChecksumUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3ContentIntegrityValidatorTest {

	@Test
	void hashesEachKeyUnderThePrefixInBothBuckets(@TempDir Path dir) throws Exception {
		String src = StandIns.bucket("i5-civ-src"), trg = StandIns.bucket("i5-civ-trg");
		StandIns.S3.putObject(src, "done/a.dat", "alpha");
		StandIns.S3.putObject(trg, "done/a.dat", "alpha");
		StandIns.S3.putObject(src, "done/b.dat", "beta");
		StandIns.S3.putObject(trg, "done/b.dat", "BETA");
		// This key is only in the source and is outside done/, so it must not be listed.
		StandIns.S3.putObject(src, "other/c.dat", "gamma");
		MongoDatabase db = StandIns.db("i5_civ");
		// A row that FileHashComparision wrote to the same collection.
		db.getCollection("hash_result").insertOne(new Document("contentID", "0600000512345699").append("comparisionstatus", "SUCCESS"));
		// ChecksumUtil takes a path, so the expected hash comes from a file holding "alpha". That
		// same file later serves as the path that blocks the temp folder.
		Files.writeString(dir.resolve("x"), "alpha");
		String alpha = ChecksumUtil.generateChecksum(dir.resolve("x").toString());

		S3ContentIntegrityValidator.main(StandIns.args(StandIns.mongo("i5_civ"), new String[] { "-spf", StandIns.params(dir.toFile(), src, trg), "-cs", "done/", "-th", "2" }));

		// Filtering on S3Path leaves out the row seeded beforehand, which has no such field.
		List<Document> rows = db.getCollection("hash_result").find(new Document("S3Path", new Document("$exists", true))).into(new java.util.ArrayList<>());
		assertEquals(2, rows.size());
		Document a = rows.stream().filter(d -> d.getString("S3Path").equals("done/a.dat")).findFirst().orElseThrow();
		assertEquals(alpha, a.getString("SourceHash"));
		assertEquals(true, a.getBoolean("IsMatching"));
		List<String> csv = Files.readAllLines(new File("HashComparisionReport.csv").toPath());
		String summary = Files.readString(new File("ComparisonSummaryReport.txt").toPath());
		new File("HashComparisionReport.csv").delete();
		new File("ComparisonSummaryReport.txt").delete();
		// Three lines: one for each of the two keys plus one more.
		assertEquals(3, csv.size(), csv.toString());
		assertTrue(csv.contains("\"done/a.dat\",\"" + alpha + "\",\"" + alpha + "\",\"YES\""), csv.toString());
		assertTrue(csv.stream().anyMatch(l -> l.startsWith("\"done/b.dat\"") && l.endsWith("\"NO\"")), csv.toString());
		// The counts are 2, 1 and 1 in the summary's own spacing: two keys, one match and one
		// mismatch.
		assertTrue(summary.contains("2                   1                  1"), summary);

		// The source temp folder is a file, so nothing is downloaded: nothing may count as matching.
		db.getCollection("hash_result").deleteMany(new Document("S3Path", new Document("$exists", true)));
		// dir/x is the regular file written above, so the tool cannot create a folder there.
		String unwritable = StandIns.params(dir.toFile(), src, trg, "src.amazons3.tempFolderPath=" + dir.resolve("x"));
		S3ContentIntegrityValidator.main(StandIns.args(StandIns.mongo("i5_civ"), new String[] { "-spf", unwritable, "-cs", "done/", "-th", "2" }));
		// The reports are deleted without being checked; only the IsMatching count matters here.
		new File("HashComparisionReport.csv").delete();
		new File("ComparisonSummaryReport.txt").delete();
		assertEquals(0, db.getCollection("hash_result").countDocuments(new Document("IsMatching", true)));
	}
}
