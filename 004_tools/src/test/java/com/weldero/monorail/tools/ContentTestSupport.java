/*
 * Helpers shared by the content tools' tests: plain SQL against the PostgreSQL databases, a fixed
 * set of store, format and content rows in repo_src, filling or dropping MongoDB databases, and
 * capture of stderr or of ERROR log messages while some code runs. Each helper opens and closes
 * its own connection, so no connection state is carried between calls.
 */
package com.weldero.monorail.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bson.Document;

import com.mongodb.MongoClient;

/** Shared bits of the content tools' tests: the stand-in databases, made content rows, captured output. */
final class ContentTestSupport {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * These source-database options are in the form the content tools parse, and are meant as the
	 * head of an argument array built with args.
	 */
	static final String[] JDBC = { "-sd", "org.postgresql.Driver", "-sc", PG + "repo_src", "-su", "monorail", "-sp", "monorail" };

	/**
	 * This works like Runnable but may throw checked exceptions, so a tool's main method can be
	 * passed as a lambda.
	 */
	interface Run {
		void run() throws Exception;
	}

	static void sql(String db, String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(PG + db, "monorail", "monorail"); Statement s = c.createStatement()) {
			// Statements run in order on one connection, and the first one that fails throws, so
			// the rest do not run.
			for (String st : statements)
				s.execute(st);
		}
	}

	/** Store i11_fs1, formats pdf and none, contents b1 (ticket 255, pdf), b2 (305419896, none), b3 (no ticket). */
	static void contentRows() throws Exception {
		// Rows left from an earlier run are removed first, so the fixed ids are never inserted
		// twice.
		dropContentRows();
		sql("repo_src", "INSERT INTO dm_store_s VALUES ('28000011000000b1', 'i11_fs1', 1)",
				"INSERT INTO dm_filestore_s VALUES ('28000011000000b1', 'i11_root')",
				"INSERT INTO dm_format_s VALUES ('27000011000000b1', 'i11_pdf', 'pdf', ''), ('27000011000000b2', 'i11_none', '', '')",
				"INSERT INTO dmr_content_s (r_object_id, storage_id, data_ticket, format) VALUES "
						+ "('06000011000000b1', '28000011000000b1', 255, '27000011000000b1'), "
						+ "('06000011000000b2', '28000011000000b1', 305419896, '27000011000000b2'), "
						+ "('06000011000000b3', '28000011000000b1', NULL, '27000011000000b1')",
				"INSERT INTO dmr_content_r VALUES ('06000011000000b1', 0, '09000011000000b1', 0), ('06000011000000b2', 0, '09000011000000b1', 0)",
				"INSERT INTO dm_sysobject_s (r_object_id, object_name) VALUES ('09000011000000b1', 'i11_doc')");
	}

	static void dropContentRows() throws Exception {
		sql("repo_src", "DELETE FROM dm_store_s WHERE r_object_id = '28000011000000b1'",
				"DELETE FROM dm_filestore_s WHERE r_object_id = '28000011000000b1'",
				"DELETE FROM dm_format_s WHERE r_object_id IN ('27000011000000b1', '27000011000000b2')",
				"DELETE FROM dmr_content_s WHERE r_object_id LIKE '06000011000000b_'",
				"DELETE FROM dmr_content_r WHERE r_object_id LIKE '06000011000000b_'",
				"DELETE FROM dm_sysobject_s WHERE r_object_id = '09000011000000b1'");
	}

	/** Replaces the documents of db.coll in the Mongo stand-in (no documents: drops db). */
	static void mongo(String db, String coll, String... json) {
		try (MongoClient c = new MongoClient("127.0.0.1", 27017)) {
			// With no json the whole database is dropped, which callers use for cleanup. Otherwise
			// documents are only inserted, and existing ones in the collection stay.
			if (json.length == 0)
				c.getDatabase(db).drop();
			for (String j : json)
				c.getDatabase(db).getCollection(coll).insertOne(Document.parse(j));
		}
	}

	static String stderr(Run r) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setErr(err);
		}
		return buf.toString();
	}

	/** The messages logged (at ERROR and above) while r runs. */
	static List<String> log(Run r) throws Exception {
		// A CopyOnWriteArrayList is used because log events can be appended from any thread while
		// the caller later reads the list.
		List<String> lines = new CopyOnWriteArrayList<>();
		// The appender has a name so the finally can remove it by that name.
		AbstractAppender app = new AbstractAppender("i11", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent e) {
				lines.add(e.getMessage().getFormattedMessage());
			}
		};
		app.start();
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		// It is attached to the root logger at ERROR, so only ERROR and more severe events reach
		// it. updateLoggers makes the change take effect on the existing loggers.
		ctx.getConfiguration().getRootLogger().addAppender(app, Level.ERROR, null);
		ctx.updateLoggers();
		try {
			r.run();
		} finally {
			// Without this removal, the appender would keep adding the messages of later tests to
			// this list.
			ctx.getConfiguration().getRootLogger().removeAppender("i11");
			ctx.updateLoggers();
		}
		return lines;
	}

	static String[] args(String[] first, String... more) {
		// copyOf pads the copy with nulls up to the combined length, and arraycopy fills those
		// slots from more; for example, two elements and three give five.
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
