/*
 * Shared fixtures for StoreMigrator's tests. reset deletes every row in the tests' id range from
 * the repository tables, drops the Mongo database, and makes six stores and one format again.
 * content adds a document with its content record, and loadDocument writes a Mongo load record.
 * run writes the storage and settings files, calls StoreMigrator.main, and returns what was logged
 * at ERROR. row, status and newId read back what a run changed. Every id made here has 000004 at
 * characters 3 to 8, and that is how reset finds them.
 */
package com.weldero.monorail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.weldero.monorail.api.util.EncryptionUtils;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bson.Document;

/** The StoreMigrator tests' shared helper: the stores and contents of StoreMigrator's runs, made in the stand-ins. */
class StoreMigratorRuns {

	/**
	 * stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so the
	 * server can fit them to the column's type.
	 */
	static final String DB = "jdbc:postgresql://127.0.0.1:5432/repo_src?stringtype=unspecified";
	static final String MONGO_DB = "i4_test";
	/**
	 * Every content and load document uses this format, whose dm_format_s row is named text_i4.
	 */
	static final String FORMAT = "2700000400000001";

	static Connection db() throws Exception {
		return DriverManager.getConnection(DB, "monorail", "monorail");
	}

	/** Drops the tests' rows and Mongo database, then makes the stores (name, store_type, sub-type table) again. */
	static void reset() throws Exception {
		try (Connection c = db()) {
			for (String t : new String[] { "dm_store_s", "dm_filestore_s", "dm_s3_store_s", "dm_rest_store_s", "dm_ca_store_s",
					"dmi_sequence_s", "dm_format_s", "dm_sysobject_s", "dmr_content_s", "dmr_content_r" })
				update(c, "DELETE FROM " + t + " WHERE substr(r_object_id, 3, 6) = ?", "000004");
			// Each entry is the id suffix, the name and the store_type. For example,
			// {"03","s3_i4","0"} becomes id 2800000400000003 with type 0 as an int.
			String[][] stores = { { "01", "fs_src_i4", "1" }, { "02", "fs_tgt_i4", "1" }, { "03", "s3_i4", "0" }, { "04", "ca_i4", "11" }, { "05", "gcs_i4", "0" }, { "06", "az_i4", "0" } };
			for (String[] s : stores)
				update(c, "INSERT INTO dm_store_s VALUES (?, ?, ?)", "28000004000000" + s[0], s[1], Integer.parseInt(s[2]));
			// Only the two file stores, 01 and 02, get sub-type rows here.
			update(c, "INSERT INTO dm_filestore_s VALUES (?, '', true), (?, '', true)", "2800000400000001", "2800000400000002");
			update(c, "INSERT INTO dm_s3_store_s VALUES (?)", "2800000400000003");
			update(c, "INSERT INTO dm_ca_store_s VALUES (?)", "2800000400000004");
			// 05 (gcs_i4) gets 1 and 06 (az_i4) gets 0 in the second column; that value is the
			// only difference between the two rows.
			update(c, "INSERT INTO dm_rest_store_s VALUES (?, 1), (?, 0)", "2800000400000005", "2800000400000006");
			update(c, "INSERT INTO dm_format_s VALUES (?, 'text_i4', 'txt', 'text')", FORMAT);
		}
		// Dropping the database leaves every test with empty load and id_mapping collections.
		mongo().getDatabase(MONGO_DB).drop();
	}

	/** A document n (1..99) with its content in the store: data ticket for a file store, i_contents otherwise. */
	static void content(int n, String store, String storeId, Integer ticket, String iContents, long size) throws Exception {
		try (Connection c = db()) {
			// a_storage_type holds the store's name, not its id, and i_contents_id points the
			// document at its content.
			update(c, "INSERT INTO dm_sysobject_s (r_object_id, object_name, a_storage_type, i_contents_id) VALUES (?, ?, ?, ?)",
					docId(n), "doc" + n, store, contentId(n));
			update(c, "INSERT INTO dmr_content_s (r_object_id, storage_id, data_ticket, format, full_content_size, i_contents) VALUES (?, ?, ?, ?, ?, ?)",
					contentId(n), storeId, ticket, FORMAT, size, iContents);
			// The four columns are filled in order: content id, 0, document id, 0.
			update(c, "INSERT INTO dmr_content_r VALUES (?, 0, ?, 0)", contentId(n), docId(n));
		}
	}

	/**
	 * n is padded to two digits, so only 1 to 99 give a 16-character id; for example, 7 gives
	 * 0900000400000007, while 100 would give 17 characters.
	 */
	static String docId(int n) { return String.format("09000004000000%02d", n); }

	static String contentId(int n) { return String.format("06000004000000%02d", n); }

	/** storage_id, data_ticket, i_contents of content n, and a_storage_type of its document. */
	static List<String> row(int n) throws Exception {
		// The join goes through the document's i_contents_id, so the row exists only while a
		// document points at this content.
		try (Connection c = db(); PreparedStatement s = c.prepareStatement("SELECT cs.storage_id, cs.data_ticket, cs.i_contents, s.a_storage_type "
				+ "FROM dmr_content_s cs JOIN dm_sysobject_s s ON s.i_contents_id = cs.r_object_id WHERE cs.r_object_id = ?")) {
			s.setString(1, contentId(n));
			ResultSet rs = s.executeQuery();
			// The result of next() is not checked. With no row, the getString calls throw
			// SQLException.
			rs.next();
			return Arrays.asList(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
		}
	}

	/**
	 * Values are bound by position with setObject, so an Integer ticket or a Long size goes to the
	 * driver with its Java type.
	 */
	static void update(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.executeUpdate();
		}
	}

	/**
	 * Each call opens a new client.
	 */
	static MongoClient mongo() {
		return new MongoClient("127.0.0.1", 27017);
	}

	static MongoCollection<Document> coll(String name) {
		return mongo().getDatabase(MONGO_DB).getCollection(name);
	}

	/** A load document as read mode writes it, for content n. */
	static void loadDocument(int n, String oldId, String newId, String status, long size) {
		// encrypt is deterministic, so status and newId can find this document again by querying
		// ID1 with encrypt(contentId(n)).
		coll("load").insertOne(new Document("ID1", EncryptionUtils.encrypt(contentId(n))).append("ID2", EncryptionUtils.encrypt(docId(n)))
				.append("oldId", oldId).append("newId", newId).append("status", status).append("format", FORMAT)
				.append("size", size).append("rendition", "0"));
	}

	static String status(int n) {
		// If no load document has this ID1, first() returns null and getString throws
		// NullPointerException.
		return coll("load").find(new Document("ID1", EncryptionUtils.encrypt(contentId(n)))).first().getString("status");
	}

	static String newId(int n) {
		return coll("load").find(new Document("ID1", EncryptionUtils.encrypt(contentId(n)))).first().getString("newId");
	}

	/** The file of a data ticket under a file store prefix: prefix/xx/xx/xx/xx.txt of its last 8 hex digits. */
	static Path nasFile(Path prefix, String ticket) {
		// The ticket is a signed int written as text, and the mask gives its unsigned 32-bit
		// value. For example, -2147483600 becomes hex 80000030, so the file is
		// prefix/80/00/00/30.txt.
		String h = String.format("%08x", Long.parseLong(ticket) & 0xffffffffL);
		return prefix.resolve(h.substring(0, 2) + "/" + h.substring(2, 4) + "/" + h.substring(4, 6) + "/" + h.substring(6) + ".txt");
	}

	static AmazonS3 s3() {
		return AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("k", "s")))
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:9000", "us-east-1"))
				.withPathStyleAccessEnabled(true).build();
	}

	/** A new bucket of the S3 stand-in, and the storage parameter lines that name it for the role. */
	static String bucket(String role, String bucket) {
		// The bucket is created only if it is missing. The returned lines set url, credentialID,
		// credentialKey and awsregion under role.amazons3, where role is src or trg.
		if (!s3().doesBucketExistV2(bucket))
			s3().createBucket(bucket);
		return role + ".amazons3.url=http://127.0.0.1:9000/" + bucket + "\n" + role + ".amazons3.credentialID=k\n" + role
				+ ".amazons3.credentialKey=s\n" + role + ".amazons3.awsregion=us-east-1\n";
	}

	/** Writes the storage parameter file, runs StoreMigrator's main and returns what it logged at ERROR. */
	static String run(Path dir, String storageParams, boolean mongo, String... args) throws Exception {
		Path spf = dir.resolve("storage.properties");
		// Both files are rewritten in the same folder on every run; the settings file maps format
		// text_i4 to the extension txt.
		Files.writeString(spf, storageParams);
		Files.writeString(dir.resolve("settings.properties"), "format.text_i4=txt\n");
		// These options are common to every run: the target database driver, URL, user and
		// password, -th 2, the two files, and -los. The Mongo options are added only when mongo is
		// true, and the caller's args come last, after them.
		List<String> all = new ArrayList<>(Arrays.asList("-td", "org.postgresql.Driver", "-tc", DB, "-tu", "monorail", "-tp", "monorail",
				"-th", "2", "-spf", spf.toString(), "-sf", dir.resolve("settings.properties").toString(), "-los"));
		if (mongo)
			all.addAll(Arrays.asList("-mh", "127.0.0.1", "-mp", "27017", "-md", MONGO_DB, "-mu", "monorail", "-mpa", "monorail"));
		all.addAll(Arrays.asList(args));
		// completeFlag is a static field of StoreMigrator, reset here so one run's value does not
		// carry into the next run in the same JVM.
		StoreMigrator.completeFlag = false;
		StringWriter log = new StringWriter();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// The %m%n layout keeps only the message, one per line. The name i4 is how removeAppender
		// finds the appender afterwards.
		WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "i4", false, true);
		appender.start();
		// Attached at level ERROR so only errors reach the writer. updateLoggers applies the
		// change to loggers that already exist.
		ctx.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
		ctx.updateLoggers();
		try {
			StoreMigrator.main(all.toArray(new String[0]));
		} finally {
			// Removed in finally so a run that throws does not leave the appender collecting
			// errors from later tests.
			ctx.getConfiguration().getRootLogger().removeAppender("i4");
			ctx.updateLoggers();
		}
		return log.toString();
	}
}
