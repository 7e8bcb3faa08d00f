/*
 * Runs ExtractFileList over the three content rows from ContentTestSupport, limited to them by a
 * where clause. It checks the written copy list, the usage text printed when no storage map is
 * given, and the error logged for a row without a ticket.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractFileListTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void rows() throws Exception {
		ContentTestSupport.contentRows();
	}

	@AfterAll
	static void dropRows() throws Exception {
		ContentTestSupport.dropContentRows();
	}

	private String[] args(String... more) {
		// The where clause comes after the JDBC options and before each test's own options, and
		// limits the scan to the b1 to b3 content rows.
		return ContentTestSupport.args(ContentTestSupport.JDBC, ContentTestSupport.args(new String[] { "-wh", "r_object_id LIKE '06000011000000b_'" }, more));
	}

	@Test
	void writesSourceAndTargetPathOfEachContentRow() throws Exception {
		// The storage map gives store i11_fs1 a target store plus the source and destination path
		// prefixes.
		Path map = Files.writeString(dir.resolve("sm.properties"),
				"source.i11_fs1=i11_fs2\nsource_prefix.i11_fs1=/src/\ndest_prefix.i11_fs1=/dst/\n");
		Path list = dir.resolve("list.txt");

		ExtractFileList.main(args("-sm", map.toString(), "-fl", list.toString()));

		// Ticket 255 is 000000ff in eight hex digits, giving directories 00/00/00 and file ff with
		// the pdf extension. 305419896 gives 12/34/56/78 with no extension, because its format has
		// none. b3 has no ticket and gets no line.
		assertEquals("/src/00/00/00/ff.pdf|/dst/00/00/00/ff.pdf\r\n/src/12/34/56/78|/dst/12/34/56/78\r\n",
				Files.readString(list));
	}

	@Test
	void withoutStorageMapPrintsUsageWithTheListOptionAndWritesNothing() throws Exception {
		Path list = dir.resolve("list.txt");
		String err = ContentTestSupport.stderr(() -> ExtractFileList.main(args("-fl", list.toString())));
		assertTrue(err.contains("Storage map must be provided!"));
		assertTrue(err.contains("-fl (--filecopy-list)"));
		// Validation fails before the list file is ever created.
		assertFalse(Files.exists(list));
	}

	@Test
	void rowWithoutTicketIsLoggedWithItsId() throws Exception {
		Path map = Files.writeString(dir.resolve("sm.properties"), "source.i11_fs1=i11_fs2\n");
		List<String> log = ContentTestSupport.log(() -> ExtractFileList.main(args("-sm", map.toString(), "-fl", dir.resolve("l").toString())));
		// ContentTestSupport.log keeps only ERROR and more severe messages, so the b3 row is
		// reported at that level.
		assertTrue(log.contains("data_ticket cannot be null ot unassigned. r_object_id is:06000011000000b3"), log.toString());
	}
}
