/*
 * Checks that DeletedObjectsUpdater turns MongoDB load records into a delete script for the
 * target. In this run only the dm_document record whose row is absent from the source gives a
 * statement. The kept document, the folder, the content record and the two malformed records give
 * none.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DeletedObjectsUpdaterTest {

	@Test
	void writesDeleteForEachLoadedObjectGoneFromSource() throws Exception {
		// e1 is re-inserted fresh so it is present in the source and must not be deleted, while e2
		// has no row there.
		String drop = "DELETE FROM dm_sysobject_s WHERE r_object_id = '09000011000000e1'";
		ContentTestSupport.sql("repo_src", drop, "DELETE FROM dm_document_s WHERE r_object_id = '09000011000000e1'",
				"INSERT INTO dm_sysobject_s (r_object_id, object_name) VALUES ('09000011000000e1', 'kept')",
				"INSERT INTO dm_document_s VALUES ('09000011000000e1')");
		// first a record without a type and one whose type has no table: each is skipped, the scan goes on
		ContentTestSupport.mongo("i11_pre", "load", "{objId: '09000011000000e5', newObjId: '09000011100000e5'}",
				"{objId: '09000011000000e6', newObjId: '09000011100000e6', type: 'i11_no_such_type'}",
				"{objId: '09000011000000e1', newObjId: '09000011100000e1', type: 'dm_document'}",
				"{objId: '09000011000000e2', newObjId: '09000011100000e2', type: 'dm_document'}",
				"{objId: '0b000011000000e3', newObjId: '0b000011100000e3', type: 'dm_folder'}",
				"{objId: '06000011000000e4', newObjId: '06000011100000e4', type: 'dmr_content'}");
		// The tool writes DeleteObjFromTgt.dql in the working directory, and the finally deletes
		// it.
		Path script = Path.of("DeleteObjFromTgt.dql");
		try {
			DeletedObjectsUpdater.main(ContentTestSupport.args(ContentTestSupport.JDBC, "-mh", "127.0.0.1", "-mp", "27017", "-mu", "monorail", "-mpa", "monorail",
					"-pds", "i11_pre"));
			// The statement uses newObjId, the id on the target side, and each statement ends with
			// CRLF and a GO line.
			assertEquals("Delete from dm_document where r_object_id = '09000011100000e2'\r\nGO\r\n", Files.readString(script));
		} finally {
			// No documents are given, so the whole i11_pre database is dropped.
			ContentTestSupport.mongo("i11_pre", "load");
			ContentTestSupport.sql("repo_src", drop, "DELETE FROM dm_document_s WHERE r_object_id = '09000011000000e1'");
			Files.deleteIfExists(script);
		}
	}
}
