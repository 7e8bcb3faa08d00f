/*
 * Checks EncryptUtils.main as a command line: feeding the encrypt output back to decrypt gives the
 * input again, decrypt returns text that is not encrypted unchanged, and a missing option value
 * makes a separate JVM exit with status 1.
 */
package com.weldero.monorail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EncryptUtilsTest {

	/**
	 * Captures stdout during the call and returns the text after the first " : ". The original
	 * stream is restored in finally even if main throws.
	 */
	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			EncryptUtils.main(args);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString().trim();
		return printed.substring(printed.indexOf(" : ") + 3);
	}

	@Test
	void decryptingWhatEncryptPrintedGivesThePasswordBack() {
		// The password contains a space and '=', so the round trip covers characters other than
		// letters and digits.
		String encrypted = runMain("-ep", "s3cr=t pass");
		assertNotEquals("s3cr=t pass", encrypted);
		assertEquals("s3cr=t pass", runMain("-dp", encrypted));
	}

	@Test
	void plainTextIsNotDecrypted() {
		assertEquals("plain", runMain("-dp", "plain"));
	}

	@Test
	void anOptionWithoutItsValueEndsWithAnError() throws Exception {
		// Runs in its own JVM because the exit status is checked, and an exit inside this JVM
		// would end the whole test run.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				EncryptUtils.class.getName(), "-ep").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(1, p.waitFor());
	}
}
