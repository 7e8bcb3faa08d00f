/*
 * Checks that each tool's usage text names an option its own parser accepts, by reading the option
 * from the printed usage and passing it back to the constructor. Also checks that tools refuse to
 * validate when a Mongo option is missing.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.monorail.tools.testtools.ObjectGenerator;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Usage texts naming options the parsers don't take, and lost Mongo checks. */
class ExtractToolsFaultsTest {

	/** The first token of the usage line that mentions key, or the token holding it when inParens. */
	static String option(Runnable usage, String key, boolean inParens) {
		// printUsage writes to stderr. The first line containing key is used, and if no line does,
		// orElseThrow fails the test.
		String line = Arrays.stream(ExtractTestSupport.printed(true, usage).split("\n")).filter(l -> l.contains(key)).findFirst().orElseThrow();
		// With inParens the option is the text between the first opening and closing parenthesis;
		// otherwise it is the first whitespace-separated token of the trimmed line.
		return inParens ? line.substring(line.indexOf('(') + 1, line.indexOf(')')) : line.trim().split("\\s+")[0];
	}

	@Test
	void usageNamesTheOptionsTheParsersTake() {
		String acl = option(new ACLExtractor()::printUsage, "--where-clause", false);
		assertEquals("a=1", new ACLExtractor(new String[] { acl, "a=1" }).getWhereClause());
		String audit = option(new AuditTrailExtractor()::printUsage, "--where-clause", false);
		assertEquals("a=1", new AuditTrailExtractor(new String[] { audit, "a=1" }).getWhereClause());
		String prefix = option(new FolderStructureGenerator()::printUsage, "--prefix", false);
		assertEquals("/P", new FolderStructureGenerator(new String[] { prefix, "/P" }).getPrefix());
		// For these tools the key is the option's description, so the option is taken from the
		// parentheses on that line.
		String user = option(new ObjectGenerator()::printUsage, "User name", true);
		assertEquals("u1", new ObjectGenerator(new String[] { user, "u1" }).getUsername());
		String reset = option(new ResetMongoForIngestion()::printUsage, "Mongo DB Username", true);
		assertEquals("u1", new ResetMongoForIngestion(new String[] { reset, "u1" }).getMongoUsername());
		String transform = option(new TransformEx()::printUsage, "Mongo DB Username", true);
		assertEquals("u1", new TransformEx(new String[] { transform, "u1" }).getMongoUsername());
		String combo = option(new TransformCombo()::printUsage, "Mongo DB Username", true);
		assertEquals("u1", new TransformCombo(new String[] { combo, "u1" }).getMongoUsername());
	}

	@Test
	void missingMongoOptionFailsValidation() {
		// The source options are complete while -md and -mp are missing. The CollectionMerge call
		// below gives -md but still leaves out -mp.
		String[] noMongoDb = ExtractTestSupport.args(ExtractTestSupport.src(), new String[] { "-mh", "localhost", "-mu", "monorail", "-mpw", "monorail" });
		assertFalse(new ACLExtractor(noMongoDb).validate());
		assertFalse(new AuditTrailExtractor(noMongoDb).validate());
		assertFalse(new ExtractFileList(noMongoDb).validate());
		assertFalse(new CollectionMerge(new String[] { "-mh", "localhost", "-md", "m", "-mu", "monorail", "-mpw", "monorail",
				"-fck", "k", "-sck", "k", "-fcn", "a", "-scn", "b" }).validate());
	}
}
