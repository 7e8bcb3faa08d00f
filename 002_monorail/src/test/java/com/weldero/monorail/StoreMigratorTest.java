/*
 * Runs StoreMigrator through main in its read, copy, update, full and compare modes, plus a
 * restart set in a defaults file. The runs move content between file stores, S3, GCS, Azure blob
 * storage and a clip pool folder. Each test then checks the copied files or objects, the
 * repository rows, and the status of each load document. reset runs before every test, and
 * @TempDir gives each test its own folder for storage files and source and target trees. The
 * restart test is ordered first, and one test starts a separate JVM so it can read the exit code.
 */
package com.weldero.monorail;

import static com.weldero.monorail.StoreMigratorRuns.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** StoreMigrator's modes, each run through main on stores, contents and documents made in the stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoreMigratorTest {

	/**
	 * These are the store ids made by reset: SRC is fs_src_i4, TGT is fs_tgt_i4, S3 is s3_i4 and
	 * CA is ca_i4.
	 */
	static final String SRC = "2800000400000001", TGT = "2800000400000002", S3 = "2800000400000003", CA = "2800000400000004";

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		reset();
	}

	String nas() {
		// Source and target file store prefixes under the test folder, written as storage
		// parameter lines.
		return "src.nas.prefix=" + dir.resolve("src") + "\ntrg.nas.prefix=" + dir.resolve("trg") + "\n";
	}

	/** A source file store file of the data ticket. */
	void nasSource(String ticket, String text) throws Exception {
		Path f = nasFile(dir.resolve("src"), ticket);
		// The parent folders are made first, because nasFile's path is three folders deep.
		Files.createDirectories(f.getParent());
		Files.writeString(f, text);
	}

	/** A Centera pool folder with the clips: each a meta tag, then the blob tag "blob <clip>". */
	String centera(String... clips) throws Exception {
		// Each clip gets a folder with two files, 0meta and 1blob.
		for (String clip : clips) {
			Files.createDirectories(dir.resolve("pool/" + clip));
			Files.writeString(dir.resolve("pool/" + clip + "/0meta"), "<meta/>");
			Files.writeString(dir.resolve("pool/" + clip + "/1blob"), "blob " + clip);
		}
		// The pool folder is made even when no clip is given, and the returned line names it as
		// the source url.
		Files.createDirectories(dir.resolve("pool"));
		return "src.centera.url=" + dir.resolve("pool") + "\n";
	}

	@Test
	@Order(1) // first, before any run of this JVM has loaded the Centera libraries
	void restartRecopiesTheDocumentsOfTheStatusWithTheDefaultsFile() throws Exception {
		content(1, "ca_i4", CA, null, "CLIP1", 10);
		// The load document has already failed. Its new id, -2147483000, becomes the ticket of the
		// target file, so it lands in the folder for 80000308.
		loadDocument(1, "CLIP1", "-2147483000", "failed", 10);
		String params = nas() + centera("CLIP1");
		Path defaults = dir.resolve("defaults.properties");
		// The defaults file supplies the mode, Mongo and storage file options, which is why run
		// gets mongo false and the command line names only the stores and -cs failed.
		Files.writeString(defaults, "mode=restart\nmongo-host=127.0.0.1\nmongo-port=27017\nmongo-db=" + MONGO_DB
				+ "\nmongo-user=monorail\nmongo-password=monorail\nstorage-param-file=" + dir.resolve("storage.properties") + "\n");
		// The file is found through the options.default system property, which is cleared in
		// finally so later runs don't read it.
		System.setProperty("options.default", defaults.toString());
		try {
			run(dir, params, false, "-sfs", "ca_i4", "-tfs", "fs_tgt_i4", "-cs", "failed");
		} finally {
			System.clearProperty("options.default");
		}
		assertEquals("blob CLIP1", Files.readString(nasFile(dir.resolve("trg"), "-2147483000")));
		// The restarted content ends with status extracted.
		assertEquals("extracted", status(1));
	}

	@Test
	void readWritesLoadAndIdMappingDocuments() throws Exception {
		content(1, "fs_src_i4", SRC, -2147483600, null, 5);
		run(dir, nas(), true, "-mo", "read", "-sfs", "fs_src_i4", "-tfs", "fs_tgt_i4");
		Document load = coll("load").find().first();
		// The source ticket becomes oldId, the status is extracted, and the size comes back as the
		// Long 5.
		assertEquals(Arrays.asList("-2147483600", "extracted", 5L), Arrays.asList(load.get("oldId"), load.get("status"), load.get("size")));
		Document mapping = coll("id_mapping").find().first();
		assertEquals(nasFile(dir.resolve("src"), "-2147483600").toString(), mapping.get("sourcePath"));
		// id_mapping pairs the source file path with the target path, both laid out by nasFile;
		// the target path is built from the load document's newId.
		assertEquals(nasFile(dir.resolve("trg"), load.getString("newId")).toString(), mapping.get("targetPath"));
	}

	@Test
	void theDefaultsFileContentClauseSelectsByContent() throws Exception {
		// a rendition in the S3 store of a document whose primary content is in the file store
		content(1, "fs_src_i4", S3, null, "000004/00/00/00/01.dat", 5);
		Path defaults = dir.resolve("defaults.properties");
		// the mode only on the command line: the file's keys after it must still apply
		Files.writeString(defaults, "mongo-host=127.0.0.1\nmongo-port=27017\nmongo-db=" + MONGO_DB + "\nmongo-user=monorail\n"
				+ "mongo-password=monorail\nstorage-param-file=" + dir.resolve("storage.properties") + "\ncontent-where-clause=cs.r_object_id = '"
				+ contentId(1) + "'\n");
		System.setProperty("options.default", defaults.toString());
		try {
			run(dir, nas(), false, "-mo", "read", "-sfs", "s3_i4", "-tfs", "fs_tgt_i4");
		} finally {
			System.clearProperty("options.default");
		}
		// The S3 object path, not a ticket, is recorded as oldId.
		assertEquals("000004/00/00/00/01.dat", coll("load").find().first().get("oldId"));
	}

	@Test
	void copyLandsTheContentsAndMarksFailures() throws Exception {
		// CLIP2 is missing: the clips after it are still read with their own clip and tags
		for (int n = 1; n <= 3; n++)
			content(n, "ca_i4", CA, null, "CLIP" + n, 10);
		// CLIP2 is left out of the pool.
		run(dir, nas() + centera("CLIP1", "CLIP3"), true, "-mo", "copy", "-sfs", "ca_i4", "-tfs", "fs_tgt_i4");
		assertEquals("blob CLIP1", Files.readString(nasFile(dir.resolve("trg"), newId(1))));
		assertEquals("blob CLIP3", Files.readString(nasFile(dir.resolve("trg"), newId(3))));
		assertEquals(Arrays.asList("extracted", "failed", "extracted"), Arrays.asList(status(1), status(2), status(3)));
	}

	@Test
	void updateRepointsTheContents() throws Exception {
		content(1, "fs_src_i4", SRC, -2147483600, null, 5);
		// The load document is already extracted with new id -2147483001, so update has a target
		// ticket to repoint to.
		loadDocument(1, "-2147483600", "-2147483001", "extracted", 5);
		run(dir, nas(), true, "-mo", "update", "-sfs", "fs_src_i4", "-tfs", "fs_tgt_i4");
		// After the update, the content points at TGT with the new ticket and i_contents is a
		// single space. The document's a_storage_type names fs_tgt_i4.
		assertEquals(Arrays.asList(TGT, "-2147483001", " ", "fs_tgt_i4"), row(1));
		assertEquals("updated", status(1));
	}

	@Test
	void fullCopiesAndRepointsTheCopiedContentsOnly() throws Exception {
		content(1, "fs_src_i4", SRC, -2147483600, null, 5);
		content(2, "fs_src_i4", SRC, -2147483599, null, 5);
		// Only content 1 gets a source file, so content 2's copy fails.
		nasSource("-2147483600", "first");
		// The current time in the name gives each run a new bucket.
		String bucket = "i4-full-" + System.currentTimeMillis();
		String log = run(dir, nas() + bucket("trg", bucket), false, "-mo", "full", "-sfs", "fs_src_i4", "-tfs", "s3_i4");
		// Content 1 now points at s3_i4 with ticket 1 and the object path in i_contents, while
		// content 2 keeps its file store row.
		assertEquals(Arrays.asList(S3, "1", "000004/00/00/00/01.dat", "s3_i4"), row(1));
		assertEquals(Arrays.asList(SRC, "-2147483599", null, "fs_src_i4"), row(2));
		assertEquals("first", s3().getObjectAsString(bucket, "000004/00/00/00/01.dat"));
		// The failed copy of content 2 must not be logged as a thread error.
		assertFalse(log.contains("Error in Thread"), log);
		// and back from S3 to the file store
		run(dir, nas() + bucket("src", bucket), false, "-mo", "full", "-sfs", "s3_i4", "-tfs", "fs_tgt_i4");
		assertEquals(TGT, row(1).get(0));
		// The new ticket read from row(1) gives the target file's path.
		assertEquals("first", Files.readString(nasFile(dir.resolve("trg"), row(1).get(1))));
	}

	@Test
	void compareMarksTheContentsWhoseS3SizeDiffers() throws Exception {
		String bucket = "i4-compare-" + System.currentTimeMillis();
		String params = nas() + bucket("trg", bucket);
		s3().putObject(bucket, "000004/00/00/00/01.dat", "12345");
		// Object 01 has 5 bytes, object 02 has 3, and object 03 is never put, while each load
		// document says 5.
		s3().putObject(bucket, "000004/00/00/00/02.dat", "123");
		for (int n = 1; n <= 3; n++) {
			content(n, "fs_src_i4", SRC, -2147483600 + n, null, 5);
			loadDocument(n, "" + (-2147483600 + n), String.format("000004/00/00/00/%02d.dat", n), "extracted", 5);
		}
		run(dir, params, true, "-mo", "compare", "-sfs", "fs_src_i4", "-tfs", "s3_i4");
		// Only content 1, whose size matches, stays extracted; the short object and the missing
		// one become failed.
		assertEquals(Arrays.asList("extracted", "failed", "failed"), Arrays.asList(status(1), status(2), status(3)));
	}

	@Test
	void gcsUploadFailuresAreMarkedAndDownloadsMakeTheirFolders() throws Exception {
		// The key file is looked up next to the file named by the dfc.stub.properties system
		// property, at target/gcs-key.json.
		String key = Path.of(System.getProperty("dfc.stub.properties")).resolveSibling("target/gcs-key.json").toString();
		String bucket = "i4-gcs-" + System.currentTimeMillis();
		// This client has no credentials; it makes the bucket and uploads the object that the
		// second run reads.
		Storage gcs = StorageOptions.newBuilder().setHost("http://127.0.0.1:4443").setProjectId("i4")
				.setCredentials(NoCredentials.getInstance()).build().getService();
		gcs.create(BucketInfo.of(bucket));
		Files.writeString(dir.resolve("blob"), "from gcs");
		gcs.createFrom(BlobInfo.newBuilder(bucket, "000004/00/00/00/02.dat").build(), dir.resolve("blob"));
		content(1, "fs_src_i4", SRC, -2147483600, null, 5);
		nasSource("-2147483600", "first");
		content(2, "gcs_i4", "2800000400000005", null, "000004/00/00/00/02.dat", 8);
		// %1$s is filled with the role, so the tokenpath, host and bucket keys get a trg. or src.
		// prefix. The caller appends the bucket name.
		String gcsParams = "gcs.projectid=i4\n%1$s.gcs.tokenpath=" + key + "\n%1$s.gcs.host=http://127.0.0.1:4443\n%1$s.gcs.bucket=";
		// The target bucket does not exist, so content 1's upload fails and it is marked failed.
		run(dir, nas() + String.format("trg." + gcsParams, "trg") + "no-such-bucket-i4\n", true, "-mo", "copy", "-sfs", "fs_src_i4", "-tfs", "gcs_i4");
		assertEquals("failed", status(1));
		// The second run reads from the real bucket, and the check below only passes if the copy
		// made the target file's folders.
		run(dir, nas() + String.format("src." + gcsParams, "src") + bucket + "\n", true, "-mo", "copy", "-sfs", "gcs_i4", "-tfs", "fs_tgt_i4");
		assertEquals("from gcs", Files.readString(nasFile(dir.resolve("trg"), newId(2))));
	}

	/** A GCS store whose token file is missing ends the copy with an error status, before any content is copied. */
	@Test
	void aGcsStoreThatCannotOpenEndsTheRunWithAnError() throws Exception {
		content(1, "fs_src_i4", SRC, -2147483600, null, 5);
		nasSource("-2147483600", "first");
		// The files are written here because this run does not go through run(). The token path
		// names a file that is never created.
		Files.writeString(dir.resolve("storage.properties"), nas() + "gcs.projectid=i4\ntrg.gcs.tokenpath=" + dir.resolve("no-such-key.json")
				+ "\ntrg.gcs.host=http://127.0.0.1:4443\ntrg.gcs.bucket=i4\n");
		Files.writeString(dir.resolve("settings.properties"), "format.text_i4=txt\n");
		// A separate JVM with the same class path and trust store lets the test read the run's
		// exit code. All output goes to out.txt, which is shown if the check fails.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"), "-Djavax.net.ssl.trustStorePassword=changeit", StoreMigrator.class.getName(), "-td", "org.postgresql.Driver", "-tc", DB, "-tu", "monorail", "-tp", "monorail", "-th", "2",
				"-spf", dir.resolve("storage.properties").toString(), "-sf", dir.resolve("settings.properties").toString(), "-los",
				"-mh", "127.0.0.1", "-mp", "27017", "-md", MONGO_DB, "-mu", "monorail", "-mpa", "monorail", "-mo", "copy", "-sfs", "fs_src_i4", "-tfs", "gcs_i4")
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertEquals(1, p.waitFor(), Files.readString(dir.resolve("out.txt")));
		// The load collection is empty because no content was copied before the run ended.
		assertEquals(0, coll("load").countDocuments());
	}

	@Test
	void centeraToAzureUploadsTheBlobsAndRepointsTheCopiedOnes() throws Exception {
		// Account name and key for the local blob endpoint on port 10000.
		String account = "devstoreaccount1", accountKey = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
		String container = "i4-" + System.currentTimeMillis();
		BlobContainerClient azure = new BlobServiceClientBuilder().endpoint("http://127.0.0.1:10000/" + account)
				.credential(new StorageSharedKeyCredential(account, accountKey)).buildClient().getBlobContainerClient(container);
		azure.create();
		content(1, "ca_i4", CA, null, "CLIP1", 10);
		content(2, "ca_i4", CA, null, "CLIP2", 10);
		String params = centera("CLIP1") + "trg.azure.url=http://127.0.0.1:10000/" + account + "\ntrg.azure.accountName=" + account
				+ "\ntrg.azure.accountKey=" + accountKey + "\ntrg.azure.container=" + container + "\ntrg.azure.tempFolderPath=" + dir.resolve("tmp") + "\n";
		// Only CLIP1 is in the pool, so content 2's copy fails.
		run(dir, params, false, "-mo", "full", "-sfs", "ca_i4", "-tfs", "az_i4");
		assertEquals("blob CLIP1", azure.getBlobClient("000004/00/00/00/01.dat").downloadContent().toString());
		// Content 1 now points at 2800000400000006, az_i4's id, with ticket 1 and the blob path.
		assertEquals(Arrays.asList("2800000400000006", "1", "000004/00/00/00/01.dat", "az_i4"), row(1));
		// Content 2 was not copied, so it still points at CA.
		assertEquals(CA, row(2).get(0));
	}

	/** There is no copy class from Centera to GCS: the contents are marked failed, so no update repoints them. */
	@Test
	void aStorePairWithoutACopyClassMarksItsContentsFailed() throws Exception {
		content(1, "ca_i4", CA, null, "CLIP1", 10);
		String key = Path.of(System.getProperty("dfc.stub.properties")).resolveSibling("target/gcs-key.json").toString();
		run(dir, centera("CLIP1") + "gcs.projectid=i4\ntrg.gcs.tokenpath=" + key + "\ntrg.gcs.host=http://127.0.0.1:4443\ntrg.gcs.bucket=i4\n",
				true, "-mo", "copy", "-sfs", "ca_i4", "-tfs", "gcs_i4");
		// This is the only check: content 1 ends as failed.
		assertEquals("failed", status(1));
	}

	@Test
	void anUnknownSourceStoreEndsTheRun() throws Exception {
		// mongo is true, yet nothing reaches load, because the unknown store name ends the run
		// before any read.
		String log = run(dir, nas(), true, "-mo", "read", "-sfs", "no_such_store_i4", "-tfs", "fs_tgt_i4");
		// The message is caught by the ERROR appender that run() attaches.
		assertTrue(log.contains("Invalid Source Store Name"), log);
		assertEquals(0, coll("load").countDocuments());
	}
}
