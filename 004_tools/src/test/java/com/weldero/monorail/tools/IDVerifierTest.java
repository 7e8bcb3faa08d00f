/*
 * Runs IDVerifier against the repository seeded from /i6/folders.sql. It checks the console
 * report, captured by swapping System.out, and the API script the tool writes. The long and short
 * option forms are both covered: --types and --script in one test, -t and -s in the other, each
 * script option taking a mode and a file name.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDVerifierTest {

	/**
	 * Reseeds the repository on every call, so each test starts from the same IDs. The fixed login
	 * arguments come first, then the test's own.
	 */
	static String run(String... args) throws Exception {
		StandInServers.script(StandInServers.SRC, "/i6/folders.sql");
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			IDVerifier.main(StandInServers.concat(new String[] { "-r", "repo_src", "-u", "dmadmin", "-p", "dmadmin" }, args));
		} finally {
			// Restored in finally, so a failing run does not leave System.out pointing at the
			// buffer.
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void findsTheOverlapAndWritesTheDestroyScript(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("destroy.api");
		String out = run("--types", "dm_folder", "--script", "destroy", script.toString());
		assertTrue(out.contains("  Next ID allocated: 0b") && out.contains("***** OVERLAP!"), out);
		assertTrue(out.contains("Summary: 1 types checked, 1 error(s) found"), out);
		String lines = Files.readString(script);
		// In destroy mode each of these overlapping dm_folder IDs gives a destroy,c,<id> line
		// ending in \n.
		assertTrue(lines.contains("destroy,c,0b00000600000104\n") && lines.contains("destroy,c,0b00000600000107\n"), lines);
	}

	@Test
	void takesTheScriptModeAsDashS(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("skip.api");
		String out = run("-t", "dm_document", "-s", "skip", script.toString());
		assertTrue(out.contains("  Next ID allocated: 09"), out);
		String lines = Files.readString(script);
		// Skip mode writes an apply line on the all-zero ID that sets NEXT_ID_LIST. It is checked
		// only up to HOW_MANY,I, so the count itself is not fixed.
		assertTrue(lines.contains("apply,c,0000000000000000,NEXT_ID_LIST,TAG,I,9,HOW_MANY,I,"), lines);
	}
}
