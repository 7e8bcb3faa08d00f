/*
 * Builds two clip folders, each holding a metadata file and a gzip blob, adds S3 objects, and
 * writes four load documents, three of them copied. It runs FileHashComparision for copied with a
 * gunzip script as the decompressor. The clipA/k/a pair matches and clipB/k/b differs in case,
 * which gives SUCCESS and FAILED. The third copied document gets no row because a folder blocks
 * its download path, so there are two rows in all.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Centera clips (gzip blobs, unpacked by a script of the test) against S3 objects, with the default sample size
 * (-bs 100) larger than the load collection; a document whose S3 download fails gets no row.
 */
class FileHashComparisionTest {

	/** The decompressor the tools run as "program source target [size]": gunzip. */
	static String gunzip(Path dir) throws Exception {
		// exec replaces the shell with gzip, so gzip's exit status becomes the script's; a size
		// argument, if passed, is ignored.
		Path exe = dir.resolve("gunzip.sh");
		Files.writeString(exe, "#!/bin/sh\nexec gzip -dc \"$1\" > \"$2\"\n");
		exe.toFile().setExecutable(true);
		return exe.toString();
	}

	/**
	 * Closing the stream writes the gzip trailer, which gives a complete blob.
	 */
	static void gzip(Path file, String text) throws Exception {
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
			out.write(text.getBytes());
		}
	}

	/**
	 * n sets the last digit of both ids, so sorting on contentID follows the n order.
	 */
	static Document load(String n, String clip, String key, String status) {
		return new Document("ID1", EncryptionUtils.encrypt("060000051234562" + n)).append("ID2", EncryptionUtils.encrypt("090000051234562" + n))
				.append("oldId", clip).append("newId", key).append("format", "2700000512345601").append("status", status);
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void comparesEachClipsBlobWithItsS3Object(@TempDir Path dir) throws Exception {
		// Each clip folder gets a plain metadata file and a blob holding "hello " followed by the
		// clip letter.
		for (String clip : new String[] { "A", "B" }) {
			Path folder = Files.createDirectories(dir.resolve("pool/clip" + clip));
			Files.writeString(folder.resolve("1-meta"), "clip " + clip);
			gzip(folder.resolve("2-blob"), "hello " + clip);
		}
		String bucket = StandIns.bucket("i5-fhc");
		StandIns.S3.putObject(bucket, "k/a", "hello A");
		// The upper case makes clipB's unpacked "hello B" hash differently.
		StandIns.S3.putObject(bucket, "k/b", "HELLO B");
		MongoDatabase db = StandIns.db("i5_fhc");
		// Document 3 repeats clipA and k/a but is the one whose download is blocked. Document 4
		// has status extracted and is left out by -cs copied.
		db.getCollection("load").insertMany(List.of(load("1", "clipA", "k/a", "copied"), load("2", "clipB", "k/b", "copied"),
				load("3", "clipA", "k/a", "copied"), load("4", "clipB", "k/b", "extracted")));
		String params = StandIns.params(dir.toFile(), null, bucket, "src.centera.url=" + dir.resolve("pool"), "src.decompress.exe.path=" + gunzip(dir));
		// The download of the third document cannot be written: a folder holds its temp file's name.
		Files.createDirectories(dir.resolve("trg-temp/0600000512345623-aws.dat/x"));

		FileHashComparision.main(StandIns.args(StandIns.mongo("i5_fhc"), new String[] { "-spf", params, "-cs", "copied", "-th", "2" }));

		// Sorting by contentID makes row 0 document 1 and row 1 document 2.
		List<Document> rows = db.getCollection("hash_result").find().sort(new Document("contentID", 1)).into(new ArrayList<>());
		assertEquals(2, rows.size(), rows.toString());
		Files.writeString(dir.resolve("a"), "hello A");
		// Copies the row, sets _id to null and drops null values, so the comparison ignores the
		// generated id. Both hashes equal the hash of "hello A".
		assertEquals(new Document("contentID", "0600000512345621").append("sourcehash", ChecksumUtil.generateChecksum(dir.resolve("a").toString()))
				.append("targethash", ChecksumUtil.generateChecksum(dir.resolve("a").toString())).append("comparisionstatus", "SUCCESS"),
				new Document(rows.get(0)).append("_id", null).entrySet().stream().filter(e -> e.getValue() != null)
						.collect(Document::new, (d, e) -> d.append(e.getKey(), e.getValue()), Document::putAll));
		assertEquals("0600000512345622", rows.get(1).getString("contentID"));
		assertEquals("FAILED", rows.get(1).getString("comparisionstatus"));
	}
}
