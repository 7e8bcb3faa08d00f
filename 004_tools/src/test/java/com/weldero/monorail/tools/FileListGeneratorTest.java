/*
 * Drives FileListGenerator over content rows from MongoDB or from a JDBC repository prepared by
 * ContentTestSupport, then reads the list file it writes. Each list line is source|destination
 * ending in CRLF. A content's data_ticket becomes a four-level hex path: 255 (0xff) gives
 * 00/00/00/ff and 305419896 (0x12345678) gives 12/34/56/78. With -cn the listed files are also
 * copied, and with -osc the copy goes through an external command. Each test removes its seeded
 * data in a finally block.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileListGeneratorTest {

	@TempDir
	Path dir;

	/**
	 * Creates any missing parent directories first, so a nested path like s/00/00/00/ff.pdf is
	 * seeded in one call.
	 */
	private void file(String name, String text) throws Exception {
		Files.createDirectories(dir.resolve(name).getParent());
		Files.writeString(dir.resolve(name), text);
	}

	@Test
	void listsAndCopiesMongoContentWithSettingsExtensions() throws Exception {
		// The first document has format i11_pdf, which the settings file maps to pdf. The second
		// keeps txt, which is also the extension it gets.
		ContentTestSupport.mongo("i11_flg", "dmr_content_sp", "{r_object_id: '06000011000000c1', data_ticket: '255', full_format: 'i11_pdf'}",
				"{r_object_id: '06000011000000c2', data_ticket: '305419896', full_format: 'txt'}");
		file("s/00/00/00/ff.pdf", "pdf");
		file("s/12/34/56/78.txt", "txt");
		// A format.<name>=<ext> entry sets the file extension used for that format.
		Files.writeString(dir.resolve("settings"), "format.i11_pdf=pdf\n");
		Path list = dir.resolve("list.txt");
		try {
			// -spr and -dp end in a slash, so the hex path is appended straight onto them.
			FileListGenerator.main(new String[] { "-mh", "127.0.0.1", "-mp", "27017", "-md", "i11_flg", "-mu", "monorail",
					"-mpw", "monorail", "-se", dir.resolve("settings").toString(), "-l", list.toString(),
					"-spr", dir + "/s/", "-dp", dir + "/d/", "-cn", "-tc", "2" });
		} finally {
			ContentTestSupport.mongo("i11_flg", "dmr_content_sp");
		}
		// Lines end in CRLF, and both sides carry the full prefixed path.
		assertEquals(dir + "/s/00/00/00/ff.pdf|" + dir + "/d/00/00/00/ff.pdf\r\n" + dir + "/s/12/34/56/78.txt|" + dir
				+ "/d/12/34/56/78.txt\r\n", Files.readString(list));
		assertEquals("pdf", Files.readString(dir.resolve("d/00/00/00/ff.pdf")));
		assertEquals("txt", Files.readString(dir.resolve("d/12/34/56/78.txt")));
	}

	/** Patch mode without a storage map entry writes an ERROR line for the object and goes on with the next. */
	@Test
	void patchWithoutAStorageMapEntryListsEveryObject() throws Exception {
		ContentTestSupport.contentRows();
		// In LIKE, _ matches exactly one character, so both ...b1 and ...b2 get the i11_pdf
		// format.
		ContentTestSupport.sql("repo_src", "UPDATE dmr_content_s SET full_format = 'i11_pdf' WHERE r_object_id LIKE '06000011000000b_'");
		ContentTestSupport.mongo("i11_flp", "dmr_content_sp", "{r_object_id: '06000011000000b1', data_ticket: '255', full_format: 'i11_pdf'}",
				"{r_object_id: '06000011000000b2', data_ticket: '305419896', full_format: 'i11_pdf'}");
		// An empty settings file has no storage map entry, so each object is expected to give an
		// ERROR line.
		Files.writeString(dir.resolve("settings"), "");
		Path list = dir.resolve("list.txt");
		try {
			FileListGenerator.main(ContentTestSupport.args(ContentTestSupport.JDBC, "-mh", "127.0.0.1", "-mp", "27017", "-md", "i11_flp",
					"-mu", "monorail", "-mpw", "monorail", "-se", dir.resolve("settings").toString(), "-l", list.toString(), "-pa"));
		} finally {
			ContentTestSupport.mongo("i11_flp", "dmr_content_sp");
			ContentTestSupport.dropContentRows();
		}
		// ERROR lines hold only the relative hex path, with no source or destination prefix.
		assertEquals("ERROR|00/00/00/ff.pdf\r\nERROR|12/34/56/78.pdf\r\n", Files.readString(list));
	}

	@Test
	void jdbcListNamesTheCopiedFilesAndOsScriptHasItsOwnFlag() throws Exception {
		ContentTestSupport.contentRows();
		file("s/00/00/00/ff.pdf", "pdf");
		// The name ends in a dot: this object's extension is empty, and the list and the copy must
		// keep the trailing dot.
		file("s/12/34/56/78.", "none");
		// The storage map is keyed by the store name i11_fs1. Its source_prefix s and dest_prefix
		// d come after -spr and -dp, giving dir/s/... and dir/d/....
		Files.writeString(dir.resolve("sm"), "source.i11_fs1=x\nsource_prefix.i11_fs1=s\ndest_prefix.i11_fs1=d\n");
		// The script writes the word script into its second argument, the destination. Copied
		// files holding that word prove the script did the copy.
		Files.writeString(dir.resolve("cp.sh"), "printf script > \"$2\"\n");
		Path list = dir.resolve("list.txt");
		try {
			// -wh limits the rows to one parent object, yet it yields two content files.
			FileListGenerator.main(ContentTestSupport.args(ContentTestSupport.JDBC, "-wh", "r_object_id = '09000011000000b1'", "-sm", dir.resolve("sm").toString(),
					"-l", list.toString(), "-spr", dir + "/", "-dp", dir + "/", "-cn", "-osc", "sh " + dir.resolve("cp.sh"), "-os", "0"));
		} finally {
			ContentTestSupport.dropContentRows();
		}
		assertEquals(dir + "/s/00/00/00/ff.pdf|" + dir + "/d/00/00/00/ff.pdf\r\n" + dir + "/s/12/34/56/78.|" + dir
				+ "/d/12/34/56/78.\r\n", Files.readString(list));
		// Both destinations hold the script's output, not the source text.
		assertEquals("script", Files.readString(dir.resolve("d/00/00/00/ff.pdf")));
		assertEquals("script", Files.readString(dir.resolve("d/12/34/56/78.")));
	}
}
