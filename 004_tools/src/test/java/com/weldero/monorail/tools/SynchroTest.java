/*
 * Starts Synchro in a child JVM with this test's class path, against repo_src and repo_tgt, with a
 * storage map file, queue i9_inbox and -i 1000. Stdout and stderr are merged into a temp log. One
 * pending and one finished queue item are seeded, and the test expects only the pending one
 * processed, with two to four polls. Rows with the 1b000009 prefix are deleted before and after
 * the run, so a rerun starts from the same two items.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Synchro runs until stopped, so it runs in a child JVM that the test ends.
 */
class SynchroTest {

	static final String SRC = "jdbc:postgresql://127.0.0.1:5432/repo_src";

	@Test
	void pendingItemsOfTheQueueAreLoggedAtEachInterval() throws Exception {
		try (Connection c = DriverManager.getConnection(SRC, "monorail", "monorail"); Statement st = c.createStatement()) {
			st.execute("DELETE FROM dmi_queue_item_s WHERE r_object_id LIKE '1b000009%'");
			st.execute("INSERT INTO dmi_queue_item_s (r_object_id, name, item_id, item_name, item_type, task_state) VALUES "
					+ "('1b00000900000001', 'i9_inbox', '0900000900000001', 'report.doc', 'dm_document', 'pending'), "
					+ "('1b00000900000002', 'i9_inbox', '0900000900000002', 'done.doc', 'dm_document', 'finished')");
			File map = File.createTempFile("storage", ".properties");
			try (FileWriter w = new FileWriter(map)) {
				w.write("source.fs1=fs2\n");
			}
			File log = File.createTempFile("synchro", ".log");
			// redirectErrorStream puts both output streams into the one log file that the loop
			// below reads.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					Synchro.class.getName(), "-sd", "org.postgresql.Driver", "-sc", SRC, "-su", "monorail", "-sp", "monorail",
					"-td", "org.postgresql.Driver", "-tc", SRC.replace("repo_src", "repo_tgt"), "-tu", "monorail", "-tp", "monorail",
					"-sm", map.getPath(), "-q", "i9_inbox", "-i", "1000").redirectErrorStream(true).redirectOutput(log).start();
			// Ends the child once it has polled twice (or after 60 s); without its pause it would poll far more often.
			for (int i = 0; i < 600 && Files.readString(log.toPath()).split("Polling inbox: i9_inbox", -1).length < 3; i++)
				Thread.sleep(100);
			// The loop splits with limit -1, so three pieces mean two poll lines. waitFor after
			// destroy makes sure the child has stopped writing before the log is read.
			p.destroy();
			p.waitFor();
			String out = Files.readString(log.toPath());
			st.execute("DELETE FROM dmi_queue_item_s WHERE r_object_id LIKE '1b000009%'");
			long polls = out.lines().filter(l -> l.contains("Polling inbox: i9_inbox")).count();
			assertTrue(out.contains("Processing: report.doc/0900000900000001/dm_document"), out);
			assertFalse(out.contains("done.doc"), out);
			// Two polls are the stop condition; up to four allows for polls made before the child
			// is destroyed.
			assertTrue(polls >= 2 && polls <= 4, "polls: " + polls);
		}
	}
}
