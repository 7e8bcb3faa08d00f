/*
 * Runs TransformComboTester on a script and a test-data file and checks the printed inputs and
 * outputs, first as is and then with a thread count of 2 read from a defaults file named by a
 * system property.
 */
package com.weldero.monorail.tools;

import static com.weldero.monorail.tools.TransformTestSupport.capture;
import static com.weldero.monorail.tools.TransformTestSupport.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransformComboTesterTest {

	@Test
	void printsInputsAndOutputsOfEachTestMethodForEachDataRow() throws Exception {
		// The script's upperName writes the upper-cased object_name to title and adds "seen" to
		// the repeating keywords through rptg.
		String sf = file("tester.js", "function getOldTypeName() { return 'i8_tdoc'; }\n"
				+ "function getNewTypeName() { return 'i8_tdoc'; }\n"
				+ "function upperName() {\n  dbo.put('title', dbo.get('object_name').toUpperCase());\n"
				+ "  rptg.put('keywords', 'seen');\n}\n");
		// One test calls upperName; object_name in sequence mode gives one data row per value
		// (alpha, then beta), and keywords, marked repeating, splits "k1|k2" into a list.
		String td = file("tester.properties", "testset.tests=1\ntest.0.description=Upper-case name\n"
				+ "test.0.method=upperName\ntest.0.showinputs=object_name,keywords\ntest.0.showoutputs=title,keywords\n"
				+ "dataset.fields=2\ndataset.field.0.name=object_name\ndataset.field.0.value=alpha,beta\n"
				+ "dataset.field.0.mode=sequence\ndataset.field.1.name=keywords\ndataset.field.1.value=k1|k2\n"
				+ "dataset.field.1.repeating=true\n");

		String out = capture(false, () -> TransformComboTester.main(new String[] { "-sf", sf, "-td", td }));
		// and with a thread count of 2 from the defaults file, on the engine pool
		System.setProperty(TransformComboTester.OPT_DEFAULTS, file("tester-defaults.properties", "thread-count=2\n"));
		String pooled;
		try {
			pooled = capture(false, () -> TransformComboTester.main(new String[] { "-sf", sf, "-td", td }));
		} finally {
			// Cleared in finally so later runs in this JVM go back to the default thread count.
			System.clearProperty(TransformComboTester.OPT_DEFAULTS);
		}
		assertTrue(pooled.contains("Outputs:" + System.lineSeparator() + "title=BETA"), pooled);

		String nl = System.lineSeparator();
		assertTrue(out.contains("Test Data Row: 1"), out);
		assertTrue(out.contains("Inputs:" + nl + "object_name=alpha" + nl + "keywords=[k1, k2]"), out);
		// keywords shows as [k1, k2, seen]: the repeating input plus the value the script added.
		assertTrue(out.contains("Outputs:" + nl + "title=ALPHA" + nl + "keywords=[k1, k2, seen]"), out);
		assertTrue(out.contains("Outputs:" + nl + "title=BETA"), out);
	}
}
