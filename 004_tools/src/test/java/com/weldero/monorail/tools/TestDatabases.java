package com.weldero.monorail.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** The tests' databases: repo_src, or a scratch database made from stubs/repository.sql. */
final class TestDatabases {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection(URL + db, "monorail", "monorail");
	}

	/** The shared target options for database db. */
	static List<String> target(String db) {
		return new ArrayList<>(List.of("-td", "org.postgresql.Driver", "-tc", URL + db, "-tu", "monorail", "-tp", "monorail"));
	}

	/** Makes database db afresh from stubs/repository.sql (next to the dfc.stub.properties file) and runs sql in it. */
	static void create(String db, String sql) throws Exception {
		drop(db);
		exec("postgres", "CREATE DATABASE " + db);
		Path file = Path.of(System.getProperty("dfc.stub.properties")).resolveSibling("repository.sql");
		exec(db, Files.readString(file));
		exec(db, sql);
	}

	static void drop(String db) throws SQLException {
		exec("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
	}

	static void exec(String db, String sql) throws SQLException {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** The rows of a query with parameters, each row's columns joined with '|'. */
	static List<String> rows(String db, String sql, Object... params) throws SQLException {
		List<String> out = new ArrayList<>();
		try (Connection c = connect(db); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder(String.valueOf(rs.getObject(1)));
					for (int i = 2; i <= n; i++)
						sb.append('|').append(rs.getObject(i));
					out.add(sb.toString());
				}
			}
		}
		return out;
	}

	/** What r writes to System.err. */
	static String stderr(Runnable r) {
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setErr(old);
		}
		return buf.toString();
	}
}
