/*
 * Static helpers that prepare local services for the util tests: a MongoDB client on the local
 * port, an S3 client against a local endpoint with path-style access, and the PostgreSQL URL of
 * repo_tgt. Tests start from empty state with bucket, db and params, seed rows with sql, and build
 * command lines by joining the option arrays from mongo() and tgt() with args(). Both clients are
 * built once, when the class loads, and every caller shares them. logged() captures log messages
 * only while its action runs.
 */
package com.weldero.monorail.util;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/** The util tests' access to the stand-ins: the MongoDB stand-in, option lists and the tools' log. */
public final class StandIns {

	/**
	 * Built when the class is first loaded and shared by every call to db().
	 */
	public static final MongoClient MONGO = new MongoClient("127.0.0.1", 27017);

	/** The S3 stand-in (s3proxy) that stubs/start runs. */
	public static final AmazonS3 S3 = AmazonS3ClientBuilder.standard()
			.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("monorail", "monorail")))
			.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:9000", "us-east-1"))
			.withPathStyleAccessEnabled(true).build();

	private StandIns() {
	}

	/** An empty bucket for a test. */
	public static String bucket(String name) {
		// An existing bucket is emptied key by key so it keeps its name, and a missing one is
		// created, so the test gets an empty bucket with the name it asked for.
		if (S3.doesBucketExistV2(name))
			S3.listObjects(name).getObjectSummaries().forEach(o -> S3.deleteObject(name, o.getKey()));
		else
			S3.createBucket(name);
		return name;
	}

	/** A storage parameter file with the S3 settings of role (src or trg) for each bucket, then the extra lines. */
	public static String params(File dir, String srcBucket, String trgBucket, String... extra) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Each role pairs a property prefix with its bucket, and a null bucket skips that role:
		// params(dir, "b1", null) writes only src.* lines.
		String[][] roles = { { "src", srcBucket }, { "trg", trgBucket } };
		for (String[] r : roles) {
			if (r[1] == null)
				continue;
			// Each role gets its own folder, such as dir/src-temp, which is created before its
			// absolute path is written as tempFolderPath.
			File temp = new File(dir, r[0] + "-temp");
			temp.mkdirs();
			sb.append(r[0]).append(".amazons3.url=http://127.0.0.1:9000/").append(r[1]).append('\n')
					.append(r[0]).append(".amazons3.credentialID=monorail\n").append(r[0]).append(".amazons3.credentialKey=monorail\n")
					.append(r[0]).append(".amazons3.awsregion=us-east-1\n")
					.append(r[0]).append(".amazons3.tempFolderPath=").append(temp.getAbsolutePath()).append('\n');
		}
		// Extra lines go after the role settings exactly as given, one per line.
		for (String e : extra)
			sb.append(e).append('\n');
		// The name is fixed, so a second call with the same dir overwrites the first file.
		File f = new File(dir, "storage.properties");
		Files.writeString(f.toPath(), sb);
		return f.getAbsolutePath();
	}

	/** A fresh Mongo database for a test. */
	public static MongoDatabase db(String name) {
		// Dropping hands the test an empty database under the same name, and MongoDB creates it
		// again on the first write.
		MongoDatabase db = MONGO.getDatabase(name);
		db.drop();
		return db;
	}

	/**
	 * Option and value pairs that point a tool at the local MongoDB database db. Join them with
	 * other groups through args().
	 */
	public static String[] mongo(String db) {
		return new String[] { "-mh", "localhost", "-mp", "27017", "-md", db, "-mu", "monorail", "-mpw", "monorail" };
	}

	public static final String TGT = "jdbc:postgresql://127.0.0.1:5432/repo_tgt";

	/**
	 * Option and value pairs for a tool's target side: the PostgreSQL driver, the TGT URL and the
	 * login.
	 */
	public static String[] tgt() {
		return new String[] { "-td", "org.postgresql.Driver", "-tc", TGT, "-tu", "monorail", "-tp", "monorail" };
	}

	/** Runs the statement on repo_tgt once for each row of parameters (once without rows). */
	public static void sql(String statement, Object[]... rows) throws Exception {
		try (Connection conn = DriverManager.getConnection(TGT, "monorail", "monorail"); PreparedStatement ps = conn.prepareStatement(statement)) {
			// With no rows, one empty parameter array makes the statement run exactly once, so
			// sql("DELETE FROM t") deletes once. Otherwise item i of each row binds to placeholder
			// i+1 before that row's execute.
			for (Object[] row : rows.length == 0 ? new Object[][] { {} } : rows) {
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Joins the groups in order: args(mongo("x"), tgt()) yields the ten Mongo items followed by
	 * the eight target items.
	 */
	public static String[] args(String[]... parts) {
		return Arrays.stream(parts).flatMap(Stream::of).toArray(String[]::new);
	}

	/** What the tools logged (message text only) while action ran. */
	public static String logged(Runnable action) {
		// Passing false returns the current context. The appender goes on the root logger of its
		// configuration, and updateLoggers makes the change take effect.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		StringWriter out = new StringWriter();
		// The pattern %msg%n keeps only the message text, one message per line. The appender is
		// named i5 so that it can be removed by that name.
		WriterAppender app = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%msg%n").build(), null, out, "i5", false, true);
		app.start();
		ctx.getConfiguration().getRootLogger().addAppender(app, null, null);
		ctx.updateLoggers();
		try {
			action.run();
		} finally {
			// Removal sits in finally, so capture stops even when action throws and later logging
			// never reaches this writer.
			ctx.getConfiguration().getRootLogger().removeAppender("i5");
			ctx.updateLoggers();
			app.stop();
		}
		return out.toString();
	}
}
