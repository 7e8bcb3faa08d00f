/*
 * Runs the audit-trail entries update on a fresh database holding seven audit trail rows, then
 * checks that each row gets an object-type row of the dm_audittrail type.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.weldero.monorail.tools.utils.AuditTrailEntriesUpdate;

class AuditTrailEntriesUpdateTest {

	@Test
	void insertsObjectTypeRowsForAuditTrails() throws Exception {
		String db = "i12_audittrail";
		// The seven ids are a fixed prefix followed by each number from 1 to 7, written as eight
		// zero-padded hex digits.
		TestDatabases.create(db, "INSERT INTO dm_audittrail_s (r_object_id) SELECT '5f000012' || lpad(to_hex(g), 8, '0') FROM generate_series(1, 7) g");
		try {
			List<String> args = TestDatabases.target(db);
			args.addAll(List.of("-tds", "public", "-bl", "3", "-th", "2"));
			AuditTrailEntriesUpdate.main(args.toArray(new String[0]));
			// The single expected result row holds the count, the smallest type id and the largest
			// partition, joined by bars.
			assertEquals(List.of("7|95|0"), TestDatabases.rows(db, "SELECT count(*), min(i_type), max(i_partition) FROM dmi_object_type"
					+ " WHERE r_object_id IN (SELECT r_object_id FROM dm_audittrail_s) AND i_type = (SELECT i_type FROM dmi_type_info_s WHERE r_type_name = ?)",
					"dm_audittrail"));
		} finally {
			TestDatabases.drop(db);
		}
	}
}
