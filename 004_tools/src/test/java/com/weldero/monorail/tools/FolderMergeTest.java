/*
 * Checks the two scripts FolderMerge writes for the folders picked by -sq in the repository seeded
 * from /i6/folders.sql. One is a DQL file that relinks objects from /i6_src to the -tf folder. The
 * other is an SQL file that sets modify dates.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderMergeTest {

	@Test
	void writesTheLinkAndModifyDateScripts(@TempDir Path dir) throws Exception {
		StandInServers.script(StandInServers.SRC, "/i6/folders.sql");
		Path dql = dir.resolve("updateLink.dql");
		// The SQL file is not under the temp dir: it is read by this fixed name from the working
		// directory, and deleted in finally.
		Path sql = Paths.get("updateModifyDate.sql");
		try {
			FolderMerge.main(new String[] { "-rn", "repo_src", "-ru", "dmadmin", "-rp", "dmadmin", "-tf", "/i6_tgt", "-s", dql.toString(),
					"-sq", "select r_object_id from dm_folder where r_object_id in ('0b00000600000104','0b00000600000107') order by r_object_id" });
			// Objects under /i6_src/A are linked to the matching path under /i6_tgt, and folder
			// 107 moves from /i6_src to /i6_tgt. Each statement is followed by GO, with CRLF line
			// ends.
			assertEquals("UPDATE dm_document objects LINK '/i6_tgt/A' UNLINK '/i6_src/A' WHERE r_object_id = '0900000600000105'\r\nGO\r\n"
					+ "UPDATE dm_folder objects LINK '/i6_tgt/A' UNLINK '/i6_src/A' WHERE r_object_id = '0b00000600000106'\r\nGO\r\n"
					+ "UPDATE dm_folder objects LINK '/i6_tgt' UNLINK '/i6_src' WHERE r_object_id = '0b00000600000107'\r\nGO\r\n",
					Files.readString(dql));
			// Only the document gets a modify-date statement, which uses TO_DATE and ends in a
			// semicolon.
			assertEquals("UPDATE dm_document_sp set r_modify_date=TO_DATE('2026/02/03 04:05:06','yyyy/MM/dd HH24:MI:ss')"
					+ "  WHERE r_object_id = '0900000600000105';\r\n", Files.readString(sql));
		} finally {
			Files.deleteIfExists(sql);
		}
	}
}
