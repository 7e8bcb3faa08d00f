/*
 * Builds and reads the test data for the transform tests: Mongo databases seeded with a type's
 * rows, properties and script files under target/i8, rows in repo_src, and captured console
 * output. One shared Mongo client serves every Mongo helper, and resetStatus clears a static
 * status field so each run of main starts as a new process would.
 */
package com.weldero.monorail.tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.status.StatusSingleton;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Made data in the stand-ins for the transform tests. */
final class TransformTestSupport {

	/**
	 * Logs in as monorail against the admin database; made once per JVM and shared by every test
	 * that uses these helpers.
	 */
	static final MongoClient MONGO = new MongoClient(new ServerAddress("127.0.0.1", 27017),
			Arrays.asList(MongoCredential.createCredential("monorail", "admin", "monorail".toCharArray())));

	private TransformTestSupport() {
	}

	/** An emptied Mongo database with a type's _sp and _rp rows and their load entries. */
	static DB seed(String dbName, String type, String[]... rows) {
		DB db = MONGO.getDB(dbName);
		// Dropped first so each test starts from an empty database, whatever an earlier run left.
		db.dropDatabase();
		for (String[] row : rows) {
			// Each row array is an id followed by name/value pairs; a name starting with rp: goes
			// to the _rp collection instead.
			BasicDBObject sp = new BasicDBObject("r_object_id", row[0]).append("r_object_type", type);
			int pos = 0;
			// i + 1 < row.length skips a trailing name that has no value.
			for (int i = 1; i + 1 < row.length; i += 2) {
				if (row[i].startsWith("rp:")) {
					// Each repeating row gets its own i_position as text, counting down from -1:
					// k1 gets "-1", k2 gets "-2".
					db.getCollection(type + "_rp").insert(new BasicDBObject("r_object_id", row[0])
							.append("i_position", "" + --pos).append(row[i].substring(3), row[i + 1]));
				} else {
					sp.append(row[i], row[i + 1]);
				}
			}
			db.getCollection(type + "_sp").insert(sp);
			// One load entry per object, carrying the type a transform is expected to update.
			db.getCollection("load").insert(new BasicDBObject("objId", row[0]).append("type", type));
		}
		return db;
	}

	static DBObject one(DB db, String coll, String id) {
		return db.getCollection(coll).findOne(new BasicDBObject("r_object_id", id));
	}

	static List<DBObject> all(DB db, String coll) {
		// Sorted by r_object_id so rows of different objects come back in seeded order.
		return new ArrayList<DBObject>(db.getCollection(coll).find().sort(new BasicDBObject("r_object_id", 1)).toArray());
	}

	static String loadType(DB db, String id) {
		return (String) db.getCollection("load").findOne(new BasicDBObject("objId", id)).get("type");
	}

	static String[] args(String dbName, String... more) {
		List<String> a = new ArrayList<String>(Arrays.asList("-mh", "127.0.0.1", "-mp", "27017", "-md", dbName,
				"-mu", "monorail", "-mpw", "monorail"));
		a.addAll(Arrays.asList(more));
		return a.toArray(new String[0]);
	}

	static String file(String name, String text) throws Exception {
		Path dir = Files.createDirectories(Path.of("target", "i8"));
		// Written under target/i8, replacing a file of the same name from an earlier test.
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** The PostgreSQL lines of a transform file for connection "pg" to repo_src. */
	static final String PG = "db.pg.driver=org.postgresql.Driver\n"
			+ "db.pg.connection=jdbc:postgresql://127.0.0.1:5432/repo_src\n"
			+ "db.pg.username=monorail\ndb.pg.password=monorail\n";

	static void sql(String sql, String... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/repo_src", "monorail", "monorail");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// Every parameter is bound as a string.
				ps.setString(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	/** Forgets the status object of an earlier run in this JVM, as a new process would. */
	static void resetStatus() throws Exception {
		// Clears the static field obj through reflection.
		Field f = StatusSingleton.class.getDeclaredField("obj");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** What the code prints on System.out or System.err while it runs. */
	static String capture(boolean err, Runnable r) {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		// Only one of the two streams is swapped; the other keeps printing to the console.
		if (err) System.setErr(ps); else System.setOut(ps);
		try {
			r.run();
		} finally {
			// Restored in finally so a throwing run does not leave the stream redirected.
			if (err) System.setErr(old); else System.setOut(old);
		}
		return buf.toString();
	}
}
