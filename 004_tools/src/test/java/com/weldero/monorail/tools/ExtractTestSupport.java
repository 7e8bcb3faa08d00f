/*
 * Gives the extract tests argument arrays for the source database and MongoDB, parameterized SQL
 * against repo_src, reads of MongoDB documents, and capture of what an action prints. The
 * MongoClient is one static instance made when the class loads and is never closed. Every db and
 * docs call reuses it.
 */
package com.weldero.monorail.tools;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;

/** The extract tests' access to the stand-in servers: repo_src over JDBC and the MongoDB stand-in. */
final class ExtractTestSupport {

	static final String SRC = "jdbc:postgresql://127.0.0.1:5432/repo_src";
	static final MongoClient MONGO = new MongoClient("127.0.0.1", 27017);

	private ExtractTestSupport() {
	}

	static String[] src() {
		return new String[] { "-sd", "org.postgresql.Driver", "-sc", SRC, "-su", "monorail", "-sp", "monorail" };
	}

	static String[] mongo(String db) {
		return new String[] { "-mh", "localhost", "-mp", "27017", "-md", db, "-mu", "monorail", "-mpw", "monorail" };
	}

	static String[] args(String[]... parts) {
		// Joins the parts in order into one array; for example, src() and mongo(db) give 8 and 10
		// strings, 18 in all.
		return Arrays.stream(parts).flatMap(Stream::of).toArray(String[]::new);
	}

	/** Runs each statement with the parameters it has places for. */
	static void sql(Object[] params, String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(SRC, "monorail", "monorail")) {
			for (String s : statements) {
				try (PreparedStatement ps = conn.prepareStatement(s)) {
					// Each statement takes as many values as it has placeholders, from the front
					// of the one params array shared by all statements. A statement with more
					// placeholders than params has values ends in an index error.
					for (int i = 0; i < ps.getParameterMetaData().getParameterCount(); i++)
						ps.setObject(i + 1, params[i]);
					ps.executeUpdate();
				}
			}
		}
	}

	static MongoDatabase db(String name) {
		return MONGO.getDatabase(name);
	}

	static List<Document> docs(String db, String coll, Document filter) {
		return db(db).getCollection(coll).find(filter).into(new ArrayList<>());
	}

	static List<Document> docs(String db, String coll) {
		// An empty filter matches every document in the collection.
		return docs(db, coll, new Document());
	}

	/** What the action printed on System.out (err false) or System.err (err true). */
	static String printed(boolean err, Runnable action) {
		// The stream is swapped back in the finally, so later output is never captured, even when
		// action throws.
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		if (err)
			System.setErr(ps);
		else
			System.setOut(ps);
		try {
			action.run();
		} finally {
			if (err)
				System.setErr(old);
			else
				System.setOut(old);
		}
		return buf.toString();
	}
}
