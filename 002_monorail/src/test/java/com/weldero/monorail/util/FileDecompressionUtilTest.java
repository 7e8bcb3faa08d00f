/*
 * Puts one gzip object and one plain object in a bucket, gives each a load document with its
 * expected unpacked size, and runs FileDecompressionUtil with a shell script as the decompressor.
 * The script fails unless it is given a size, gzip succeeds and the output has exactly that many
 * bytes. Afterwards the gzip object holds the unpacked text, downloaded_files and updated_files
 * name only that key, and the plain object's load status becomes decompressionfailed.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.util.ChecksumUtil;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import com.amazonaws.services.s3.model.ObjectMetadata;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Gzip objects in the target bucket, unpacked by a script of the test that checks the size it is given. */
class FileDecompressionUtilTest {

	/**
	 * n picks the last digit of both ids and the oldId; size is the byte count the script compares
	 * against.
	 */
	static Document load(String n, String key, long size) {
		return new Document("ID1", EncryptionUtils.encrypt("060000051234564" + n)).append("ID2", EncryptionUtils.encrypt("090000051234564" + n))
				.append("oldId", "clip" + n).append("newId", key).append("format", "2700000512345601").append("status", "copied").append("size", size);
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void unpacksEachObjectAndUploadsItBack(@TempDir Path dir) throws Exception {
		// "one one" is 7 bytes, which matches the size 7 given to z/1.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write("one one".getBytes());
		}
		String bucket = StandIns.bucket("i5-fdu");
		StandIns.S3.putObject(bucket, "z/1", new ByteArrayInputStream(gz.toByteArray()), new ObjectMetadata());
		// This is not gzip data, so gzip -dc fails for z/2 even though its size, 10, matches the
		// length of the text.
		StandIns.S3.putObject(bucket, "z/2", "not packed");
		MongoDatabase db = StandIns.db("i5_fdu");
		db.getCollection("load").insertMany(List.of(load("1", "z/1", 7), load("2", "z/2", 10)));
		Path exe = dir.resolve("unpack.sh");
		// The arguments are source, target and size. The [ -n "$3" ] test makes a call without a
		// size fail instead of passing.
		Files.writeString(exe, "#!/bin/sh\n[ -n \"$3\" ] && gzip -dc \"$1\" > \"$2\" && [ $(wc -c < \"$2\") -eq \"$3\" ]\n");
		exe.toFile().setExecutable(true);
		String params = StandIns.params(dir.toFile(), null, bucket, "src.decompress.exe.path=" + exe);

		FileDecompressionUtil.main(StandIns.args(StandIns.mongo("i5_fdu"), new String[] { "-spf", params, "-cs", "copied", "-th", "2" }));

		assertEquals("one one", StandIns.S3.getObjectAsString(bucket, "z/1"));
		// Writes the expected text to a file because ChecksumUtil takes a path, which gives the
		// expected HashValue.
		Files.writeString(dir.resolve("one"), "one one");
		assertEquals(List.of(new Document("S3Location", "z/1").append("HashValue", ChecksumUtil.generateChecksum(dir.resolve("one").toString()))),
				db.getCollection("downloaded_files").find().projection(new Document("_id", 0)).into(new ArrayList<>()));
		assertEquals(List.of(new Document("S3Location", "z/1")), db.getCollection("updated_files").find().projection(new Document("_id", 0)).into(new ArrayList<>()));
		// Sorting by newId puts z/1 before z/2: the unpacked object keeps copied and the other
		// gets decompressionfailed.
		assertEquals(List.of("copied", "decompressionfailed"), db.getCollection("load").find().sort(new Document("newId", 1))
				.map(d -> d.getString("status")).into(new ArrayList<>()));
	}
}
