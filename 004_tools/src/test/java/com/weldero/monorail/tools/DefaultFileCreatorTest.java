/*
 * Runs DefaultFileCreator for dm_cabinet and checks the defaults files it writes for dm_cabinet,
 * dm_folder and dm_sysobject. The cabinet file opens with an include of the folder file by full
 * path, and the other files hold typed placeholder values.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultFileCreatorTest {

	@Test
	void writesDefaultsFilesWithTheSuperTypesInclude(@TempDir Path dir) throws Exception {
		StandInServers.serverConfig();
		DefaultFileCreator.main(new String[] { "-rn", "repo_src", "-ru", "dmadmin", "-rp", "dmadmin", "-l", "dm_cabinet",
				"-dp", dir.toString() });
		List<String> cabinet = Files.readAllLines(dir.resolve("defaults_dm_cabinet.properties"));
		assertEquals("#include " + dir + "/defaults_dm_folder.properties", cabinet.get(0));
		assertTrue(cabinet.contains("is_private=0"), cabinet.toString());
		List<String> folder = Files.readAllLines(dir.resolve("defaults_dm_folder.properties"));
		assertTrue(folder.contains("i_ancestor_id=0000000000000000"), folder.toString());
		List<String> sysobject = Files.readAllLines(dir.resolve("defaults_dm_sysobject.properties"));
		// object_name's default is written as a backslash before a space, so the properties loader
		// reads it as a space rather than trimming it away.
		assertTrue(sysobject.contains("r_modify_date=0001/01/01 00:00:00") && sysobject.contains("object_name=\\ "), sysobject.toString());
	}
}
