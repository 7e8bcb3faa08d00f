package com.weldero.monorail.clone;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Scratch repository databases of the clone tests on the PostgreSQL stand-in, built from stubs/repository.sql. */
final class Dbs {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/";

	/** Source rows: two documents, one with the aspect i7_aspect whose table is dmi_0300000700000001. */
	static final String SRC = "INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type) VALUES "
			+ "('0900000712345678', 'doc one', 'dm_document'), ('0900000712345679', 'doc two', 'dm_document'), "
			+ "('6a00000700000001', 'i7_aspect', 'dmc_aspect_type');"
			+ "INSERT INTO dm_document_s VALUES ('0900000712345678'), ('0900000712345679');"
			+ "INSERT INTO dmc_aspect_type_s VALUES ('6a00000700000001', 'dmi_0300000700000001');"
			+ "CREATE TABLE dmi_0300000700000001_s (r_object_id dm_id PRIMARY KEY, i7_attr varchar(20));"
			+ "INSERT INTO dmi_0300000700000001_s VALUES ('0900000712345678', 'aspect value');"
			+ "INSERT INTO dm_type_s (r_object_id, name, super_name, i_type, info) VALUES "
			+ "('0300000700000001', 'dmi_0300000700000001', '', 200, '0b00000700000001'), "
			+ "('0300000700000011', 'i7_sd_type', 'dmc_wfsd_element_parent', 201, '0b00000700000011');"
			+ "INSERT INTO dmc_wfsd_element_parent_s VALUES ('0000000700000001', 'i7_sd_type', '0300000700000011');"
			+ "INSERT INTO dm_user_s (r_object_id, user_name, alias_set_id) VALUES ('1100000700000001', 'i7user', '6600000700000001');";

	/** Target rows: the same aspect under another table (with a stale row) and the SD type under another id. */
	static final String TGT = "INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type) VALUES "
			+ "('6a00000700000001', 'i7_aspect', 'dmc_aspect_type');"
			+ "INSERT INTO dmc_aspect_type_s VALUES ('6a00000700000001', 'dmi_0300000700000002');"
			+ "CREATE TABLE dmi_0300000700000002_s (r_object_id dm_id PRIMARY KEY, i7_attr varchar(20));"
			+ "INSERT INTO dmi_0300000700000002_s VALUES ('0900000700000099', 'stale');"
			+ "INSERT INTO dm_type_s (r_object_id, name, super_name, i_type, info) VALUES "
			+ "('0300000700000002', 'dmi_0300000700000002', '', 300, '0b00000700000002'), "
			+ "('0300000700000012', 'i7_sd_type', 'dmc_wfsd_element_parent', 301, '0b00000700000012');";

	private Dbs() {
	}

	static Connection connect(String db) throws Exception {
		return DriverManager.getConnection(URL + db, "monorail", "monorail");
	}

	/** (Re)creates database db from repository.sql, then runs the extra SQL in it. */
	static void create(String db, String extraSql) throws Exception {
		drop(db);
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + db);
		}
		Path sql = Path.of(System.getProperty("dfc.stub.properties")).resolveSibling("repository.sql");
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			s.execute(Files.readString(sql));
			if (extraSql != null) {
				s.execute(extraSql);
			}
		}
	}

	static void drop(String db) throws Exception {
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
		}
	}

	/** The first column of every row, as text. */
	static List<String> column(String db, String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try (Connection c = connect(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				out.add(rs.getString(1));
			}
		}
		return out;
	}

	/** The JDBC options of a clone from src to tgt (PostgreSQL on both sides, schema public). */
	static List<String> cloneArgs(String src, String tgt) {
		return new ArrayList<>(List.of("-sd", "org.postgresql.Driver", "-sc", URL + src, "-su", "monorail", "-sp", "monorail",
				"-stp", "", "-td", "org.postgresql.Driver", "-tc", URL + tgt, "-tu", "monorail", "-tp", "monorail", "-ttp", "",
				"-sds", "public", "-tds", "public", "-th", "4"));
	}
}
