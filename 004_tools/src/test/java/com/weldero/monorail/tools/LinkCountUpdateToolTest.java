/*
 * Builds a throwaway database with three folders and two documents, runs LinkCountUpdateTool
 * limited by a -wc clause, then reads r_link_cnt back from dm_folder_sp.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LinkCountUpdateToolTest {

	/** Folders A and B (in the -wc clause) get their counts; C, outside it, keeps its wrong one. */
	@Test
	void recountsFolderLinks() throws Exception {
		String db = "i12_linkcount";
		// d1 sits in A, and d2 sits in A and B, so the true counts are A 2, B 1 and C 0. The
		// seeded 5, 0 and 4 are all wrong.
		TestDatabases.create(db, "INSERT INTO dm_sysobject_s (r_object_id, object_name, r_link_cnt) VALUES ('0b00001200000001', 'A', 5),"
				+ " ('0b00001200000002', 'B', 0), ('0b00001200000003', 'C', 4), ('0900001200000001', 'd1', 0), ('0900001200000002', 'd2', 0);"
				+ "INSERT INTO dm_folder_s VALUES ('0b00001200000001'), ('0b00001200000002'), ('0b00001200000003');"
				+ "INSERT INTO dm_sysobject_r (r_object_id, i_position, i_folder_id) VALUES ('0900001200000001', -1, '0b00001200000001'),"
				+ " ('0900001200000002', -1, '0b00001200000001'), ('0900001200000002', -2, '0b00001200000002')");
		try {
			// stringtype=unspecified makes the PostgreSQL driver send strings untyped, so the
			// server infers the column type when a string parameter is bound.
			List<String> args = TestDatabases.target(db + "?stringtype=unspecified");
			args.addAll(List.of("-wc", "object_name IN ('A', 'B')"));
			LinkCountUpdateTool.main(args.toArray(new String[0]));
			assertEquals(List.of("A|2", "B|1", "C|4"), TestDatabases.rows(db, "SELECT object_name, r_link_cnt FROM dm_folder_sp ORDER BY 1"));
		} finally {
			// Dropped in finally, so a failed assertion does not leave the database behind.
			TestDatabases.drop(db);
		}
	}
}
