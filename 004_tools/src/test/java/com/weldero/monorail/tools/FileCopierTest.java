/*
 * Runs FileCopier end to end inside a JUnit temporary directory. Each test writes source files and
 * a list of source|destination pairs, calls main with the list and a retry-list name, then checks
 * the copied files, the retry file or the log. The -sp and -dp values end in a slash and go in
 * front of each side of a pair, so a/one.txt|x/one.txt is copied from src/a/one.txt to
 * dst/x/one.txt. The last test swaps System.err to capture the usage text printed when -l is left
 * out.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCopierTest {

	@TempDir
	Path dir;

	@Test
	void copiesEveryPairAndListsTheMissingOneForRetry() throws Exception {
		Files.createDirectories(dir.resolve("src/a"));
		Files.writeString(dir.resolve("src/a/one.txt"), "one");
		Files.writeString(dir.resolve("src/two.txt"), "second");
		// The list starts with a # line, and the retry file is checked below to hold only the
		// missing pair, so that line must be neither copied nor listed.
		Path list = Files.writeString(dir.resolve("list.txt"),
				"# pairs\na/one.txt|x/one.txt\ntwo.txt|two.txt\nmissing.txt|missing.txt\n");

		FileCopier.main(new String[] { "-l", list.toString(), "-rl", dir.resolve("retry").toString(), "-chk", "all",
				"-sp", dir.resolve("src") + "/", "-dp", dir.resolve("dst") + "/", "-tc", "2" });

		assertEquals("one", Files.readString(dir.resolve("dst/x/one.txt")));
		assertEquals("second", Files.readString(dir.resolve("dst/two.txt")));
		assertFalse(Files.exists(dir.resolve("dst/missing.txt")));
		// The retry file is only known to start with retry-, so it is found by that prefix, and
		// exactly one must exist.
		File[] retry = dir.toFile().listFiles((d, n) -> n.startsWith("retry-"));
		assertEquals(1, retry.length);
		// The retry line holds the full resolved paths joined by |, not the relative pair as
		// written in the list.
		assertEquals(dir.resolve("src/missing.txt") + "|" + dir.resolve("dst/missing.txt"),
				Files.readString(retry[0].toPath()).trim());
	}

	/** -chk 10pc picks each line with a chance of 10 percent: on 6 lines it must not check them all (1 run in a million would). */
	@Test
	void aPercentageIsNotALineCount() throws Exception {
		StringBuilder pairs = new StringBuilder();
		// Each file is paired with itself, e.g. 1.txt|1.txt; writeString returns the path it
		// wrote, whose file name starts the line.
		for (int i = 1; i <= 6; i++)
			pairs.append(Files.writeString(dir.resolve(i + ".txt"), "f" + i).getFileName()).append('|').append(i).append(".txt\n");
		Path list = Files.writeString(dir.resolve("list.txt"), pairs);
		// Collects the lines logged under FileCopier's class name, so the processed count can be
		// read after main returns.
		List<String> log = StandInServers.log(FileCopier.class.getName());
		FileCopier.main(new String[] { "-l", list.toString(), "-rl", dir.resolve("retry").toString(), "-sp", dir + "/", "-dp", dir + "/", "-chk", "10pc", "-no" });
		// The pattern allows a single digit 0 to 5 before ' files in', so a count of 6 fails, and
		// the collected log becomes the failure message.
		assertTrue(log.stream().anyMatch(l -> l.matches("Processed [0-5] files in .*")), log.toString());
	}

	/** With overwrite off, a directory destination that holds a same-size file of the source's name keeps it. */
	@Test
	void overwriteOffKeepsTheFileInADirectoryDestination() throws Exception {
		Files.writeString(dir.resolve("two.txt"), "abc");
		Files.createDirectories(dir.resolve("dst/d"));
		Files.writeString(dir.resolve("dst/d/two.txt"), "xyz");
		// The destination d is an existing directory, so the file that counts is dst/d/two.txt.
		Path list = Files.writeString(dir.resolve("list.txt"), "two.txt|d\n");
		FileCopier.main(new String[] { "-l", list.toString(), "-rl", dir.resolve("retry").toString(), "-sp", dir + "/", "-dp", dir.resolve("dst") + "/" });
		// abc and xyz are both 3 bytes long, so only the content tells whether the file was kept.
		assertEquals("xyz", Files.readString(dir.resolve("dst/d/two.txt")));
	}

	@Test
	void withoutListPrintsUsage() throws Exception {
		// System.err is put back in finally, so a failing main does not leave later output going
		// into the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			FileCopier.main(new String[] { "-rl", dir.resolve("retry").toString() });
		} finally {
			System.setErr(err);
		}
		// Both texts must appear: the error is printed together with the parameter list.
		assertTrue(buf.toString().contains("List File Name must be provided!"));
		assertTrue(buf.toString().contains("File Copier Parameters:"));
	}
}
