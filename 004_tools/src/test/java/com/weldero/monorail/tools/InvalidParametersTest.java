/*
 * Starts each tool in a child JVM, using the running java binary and class path, with one
 * value-taking option and no value, then waits for the exit status. A separate process is what
 * makes the exit status visible to the test.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** An option given last without its value ends each tool with status 1, before it runs with what was parsed. */
class InvalidParametersTest {

	/**
	 * Each row names a class under com.weldero.monorail.tools, with a subpackage prefix where
	 * needed, and one of its value-taking options.
	 */
	@ParameterizedTest
	@CsvSource({ "Compare, -td", "ConnectionChecker, -sf", "DataVerifier, -sm",
			"DeletedObjectsUpdater, -sd", "EncryptUtils, -ep", "ExtractFileList, -l", "FileCopier, -sp", "FolderMerge, -rn",
			"FolderStructureGenerator, -f", "GroupUserExtractor, -uwc", "IndexRebuilder, -d", "LinkCountUpdateTool, -wc", "MailingUtil, -sh",
			"Morph, -td", "RefUpdateTool, -c", "Replatform, -sd", "Report, -sd", "ResetMongoForIngestion, -mh", "TypeExtractor, -l",
			"VirtualStructureExtractor, -sd", "testtools.ObjectGenerator, -mh", "utils.AuditTrailEntriesUpdate, -bl" })
	void anOptionWithoutItsValueEndsTheRunWithAnError(String tool, String option) throws Exception {
		// Output is merged and discarded, so a tool that prints a lot cannot fill a pipe buffer
		// and block waitFor.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"com.weldero.monorail.tools." + tool, option).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(1, p.waitFor());
	}
}
