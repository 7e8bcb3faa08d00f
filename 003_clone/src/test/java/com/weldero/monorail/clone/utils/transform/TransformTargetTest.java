/*
 * Builds a fresh database from repository.sql and seeds one category 1 cd_quality_gmp_effective
 * document flagged HYPERCARECORRECT, plus an artifact map row leading to category 2 names. It then
 * runs TransformTarget and checks the document's type, i_type, type tables, attributes, reference
 * names and workflow list afterwards.
 */
package com.weldero.monorail.clone.utils.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransformTargetTest {
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static final String DB = "i7_tt";

	/**
	 * Flattens every column of every row into one list in row order, so one row of two columns
	 * gives two items.
	 */
	private static List<String> row(Connection c, String sql) throws Exception {
		List<String> out = new ArrayList<>();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					out.add(rs.getString(i));
				}
			}
		}
		return out;
	}

	/** A flagged category 1 document mapped to category 2 becomes cd_quality_gmp_approved with the category 2 workflows. */
	@Test
	void reclassifiesTheFlaggedDocument() throws Exception {
		try (Connection c = DriverManager.getConnection(URL + "postgres", "monorail", "monorail"); Statement s = c.createStatement()) {
			// Dropping with FORCE first keeps a database left by an earlier run from failing
			// CREATE DATABASE.
			s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + DB);
		}
		try {
			try (Connection c = DriverManager.getConnection(URL + DB, "monorail", "monorail"); Statement s = c.createStatement()) {
				// The schema script is read from beside the file named by the dfc.stub.properties
				// property.
				s.execute(Files.readString(Path.of(System.getProperty("dfc.stub.properties")).resolveSibling("repository.sql")));
				// The dictionary value's name joins the three category 2 names with |. The
				// artifact map's last insert maps I7QA, I7SOP and I7Form in category 1 to I7QA2,
				// I7SOP2 and I7Form2 in category 2.
				s.execute("INSERT INTO dm_sysobject_s (r_object_id, object_name, r_object_type) VALUES "
						+ "('0900000712350001', 'i7 sop', 'cd_quality_gmp_effective'), ('0900000712350009', 'I7QA2|I7SOP2|I7Form2', 'd2_dictionary_value');"
						+ "INSERT INTO dm_document_s VALUES ('0900000712350001');"
						+ "INSERT INTO cd_common_ref_model_s VALUES ('0900000712350001', 'I7QA', 'I7SOP', 'I7Form');"
						+ "INSERT INTO cd_controlled_doc_s (r_object_id, category, approved_date, effective_date, cst_string_s_01) "
						+ "VALUES ('0900000712350001', 1, '2019-12-01', '2020-01-01', 'HYPERCARECORRECT');"
						+ "INSERT INTO cd_quality_gmp_s VALUES ('0900000712350001');"
						+ "INSERT INTO cd_quality_gmp_effective_s VALUES ('0900000712350001', 0);"
						+ "INSERT INTO dmi_object_type VALUES ('0900000712350001', 124, 0);"
						+ "INSERT INTO d2_dictionary_value_s VALUES ('0900000712350009');"
						+ "INSERT INTO catalent_artifact_map VALUES ('I7QA', 'I7SOP', 'I7Form', 1, 'I7QA2', 'I7SOP2', 'I7Form2', 2)");
			}

			// -th 2 runs the transform with two threads.
			TransformTarget.main(new String[] {"-td", "org.postgresql.Driver", "-tc", URL + DB, "-tu", "monorail", "-tp", "monorail", "-tds", "public", "-th", "2"});

			try (Connection c = DriverManager.getConnection(URL + DB, "monorail", "monorail")) {
				// The type becomes cd_quality_gmp_approved, and i_type goes from 124 to 125.
				assertEquals(List.of("cd_quality_gmp_approved", "125"), row(c, "SELECT s.r_object_type, o.i_type FROM dm_sysobject_s s JOIN dmi_object_type o USING (r_object_id) "
						+ "WHERE r_object_id = '0900000712350001'"));
				// The object moves from the effective type's table to the approved type's table.
				assertEquals(List.of("0900000712350001"), row(c, "SELECT r_object_id FROM cd_quality_gmp_approved_s"));
				assertEquals(List.of(), row(c, "SELECT r_object_id FROM cd_quality_gmp_effective_s"));
				// The category becomes 2, the flag becomes TRANSFORMED, and approved_date takes
				// the former effective_date, 2020-01-01, in place of 2019-12-01.
				assertEquals(List.of("2", "TRANSFORMED", "2020-01-01 00:00:00"), row(c, "SELECT category, cst_string_s_01, approved_date FROM cd_controlled_doc_s"));
				assertEquals(List.of("I7QA2", "I7SOP2", "I7Form2"), row(c, "SELECT primary_group, subgroup, artifact_name FROM cd_common_ref_model_s"));
				// The workflows are read by i_position descending and must be exactly the three
				// category 2 entries.
				assertEquals(List.of("2-COLLABORATION", "2-GMP-APPROVE", "2-GMP-APPROVE-REVIEW"),
						row(c, "SELECT wf_process_list FROM cd_controlled_doc_r ORDER BY i_position DESC"));
			}
		} finally {
			// The database is dropped in finally whether or not the assertions passed.
			try (Connection c = DriverManager.getConnection(URL + "postgres", "monorail", "monorail"); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			}
		}
	}
}
