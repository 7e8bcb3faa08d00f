/*
 * Checks that UpdateSDTypeIDs rewrites a target row's i_sharing_type from the source type id to
 * the target's id for the type with the same name.
 */
package com.weldero.monorail.clone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateSDTypeIDsTest {
	/** Schema-prefixed names on both sides; the target's search path holds no tables, so every name must carry its prefix. */
	@Test
	void rewritesSharingTypeToTheTargetTypeId() throws Exception {
		Dbs.create("i7_u1s", Dbs.SRC);
		// The target row carries the source id 0300000700000011, while the target's own id for
		// i7_sd_type is 0300000700000012.
		Dbs.create("i7_u1t", Dbs.TGT + "INSERT INTO dmc_wfsd_element_parent_s VALUES ('0000000700000001', 'i7_sd_type', '0300000700000011');");
		try {
			// currentSchema=i7_none sets a search path with no tables. The prefix is "public" on
			// the source side and "public." on the target side.
			UpdateSDTypeIDs.main(new String[] {"-sd", "org.postgresql.Driver", "-sc", Dbs.URL + "i7_u1s", "-su", "monorail", "-sp", "monorail",
					"-stp", "public", "-td", "org.postgresql.Driver", "-tc", Dbs.URL + "i7_u1t?currentSchema=i7_none", "-tu", "monorail",
					"-tp", "monorail", "-ttp", "public."});
			assertEquals(List.of("0300000700000012"),
					Dbs.column("i7_u1t", "SELECT i_sharing_type FROM dmc_wfsd_element_parent_s WHERE r_object_id = '0000000700000001'"));
		} finally {
			Dbs.drop("i7_u1s");
			Dbs.drop("i7_u1t");
		}
	}
}
