/*
 * Runs Replatform against a scratch database whose rows hold Windows-style install paths, the host
 * winhost1 (server config, projection target, ACS URL, job target) and the database name olddb.
 * VALUES reads those columns in a fixed UNION ALL order, so one list compares all of them at once.
 * args adds the target connection and a move of the install root from Windows to Unix; each test
 * appends host, database, script or commit options. The tests share the database and the first one
 * rewrites it, so the others compare before and after snapshots rather than fixed values.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplatformTest {
	static final String DB = "i12_replatform";
	/**
	 * The r_host_name branch is limited to server 3d00001200000001, so the i12host row used by the
	 * host-name check never enters the snapshot.
	 */
	static final String VALUES = "SELECT method_verb FROM dm_method_s UNION ALL SELECT file_system_path FROM dm_location_s"
			+ " UNION ALL SELECT file_system_path FROM dm_mount_point_s UNION ALL SELECT r_host_name FROM dm_server_config_s WHERE r_object_id = '3d00001200000001'"
			+ " UNION ALL SELECT target_server FROM dm_job_s UNION ALL SELECT acs_base_url FROM dm_acs_config_r"
			+ " UNION ALL SELECT r_dbms_name FROM dm_docbase_config_s";

	@BeforeAll
	static void setUp() throws Exception {
		// Every rewritten row has a matching dm_sysobject_s row with an object name, e.g.
		// winhost1ACS1 for the ACS config.
		TestDatabases.create(DB, "INSERT INTO dm_sysobject_s (r_object_id, object_name) VALUES ('1000001200000001', 'm'),"
				+ " ('3a00001200000001', 'l'), ('3e00001200000001', 'mp'), ('3d00001200000001', 'repo'), ('0800001200000001', 'winhost1ACS1'),"
				+ " ('0800001200000002', 'job'), ('3c00001200000103', 'repo'), ('3d00001200000002', 'repo2');"
				+ "INSERT INTO dm_method_s VALUES ('1000001200000001', 'C:\\Documentum\\product\\bin\\dm_agent_exec.exe -docbase_name vh');"
				+ "INSERT INTO dm_location_s (r_object_id, file_system_path) VALUES ('3a00001200000001', 'C:\\Documentum\\data\\storage_01');"
				+ "INSERT INTO dm_mount_point_s VALUES ('3e00001200000001', 'C:\\Documentum\\share');"
				+ "INSERT INTO dm_server_config_s (r_object_id, r_host_name) VALUES ('3d00001200000001', 'winhost1'), ('3d00001200000002', 'i12host');"
				+ "INSERT INTO dm_server_config_r (r_object_id, i_position, projection_targets) VALUES ('3d00001200000001', -1, 'winhost1');"
				+ "INSERT INTO dm_acs_config_s VALUES ('0800001200000001');"
				+ "INSERT INTO dm_acs_config_r VALUES ('0800001200000001', -1, 'http://winhost1:9080/ACS/servlet/ACS');"
				+ "INSERT INTO dm_job_s VALUES ('0800001200000002', 'repo.repo@winhost1');"
				+ "INSERT INTO dm_docbase_config_s (r_object_id, r_dbms_name) VALUES ('3c00001200000103', 'olddb')");
	}

	@AfterAll
	static void tearDown() throws Exception {
		TestDatabases.drop(DB);
	}

	/**
	 * Copies the target options into a fresh list each call, so extra options from one test never
	 * reach another.
	 */
	static String[] args(String... more) {
		List<String> args = TestDatabases.target(DB);
		args.addAll(List.of("-so", "windows", "-to", "unix", "-sh", "C:\\Documentum", "-th", "/opt/documentum"));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	@Test
	void commitRewritesPathsHostsAndDatabase() throws Exception {
		Replatform.main(args("-shn", "winhost1", "-thn", "linhost1", "-sd", "olddb", "-tdb", "newdb", "-co"));
		// Traced through the expected values: C:\Documentum\product\bin\dm_agent_exec.exe becomes
		// /opt/documentum/product/bin/dm_agent_exec. The root is swapped, backslashes turn into
		// slashes and .exe is dropped. repo.repo@winhost1 becomes repo.repo@linhost1, and olddb
		// becomes newdb.
		assertEquals(List.of("/opt/documentum/product/bin/dm_agent_exec -docbase_name vh", "/opt/documentum/data/storage_01", "/opt/documentum/share",
				"linhost1", "repo.repo@linhost1", "http://linhost1:9080/ACS/servlet/ACS", "newdb"), TestDatabases.rows(DB, VALUES));
		// And back: a Unix verb has no program extension, so none is put into it.
		List<String> back = TestDatabases.target(DB);
		// The reverse run names no database options, so r_dbms_name keeps the value from the first
		// run.
		back.addAll(List.of("-so", "unix", "-to", "windows", "-sh", "/opt/documentum", "-th", "C:\\Documentum", "-shn", "linhost1", "-thn", "winhost1", "-co"));
		Replatform.main(back.toArray(new String[0]));
		assertEquals(List.of("C:\\Documentum\\product\\bin\\dm_agent_exec -docbase_name vh"), TestDatabases.rows(DB, "SELECT method_verb FROM dm_method_s"));
	}

	/** A defaults file without the host names, which the command line gives: its script settings still apply. */
	@Test
	void defaultsFileWithoutHostNamesStillSetsTheScript(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("replatform.sql");
		// The empty script= key comes with script-format and script-file, which point the run's
		// output at a file in the test's own temp directory.
		Path defaults = Files.writeString(dir.resolve("defaults.properties"), "script=\nscript-format=sql\nscript-file=" + script + "\n");
		List<String> before = TestDatabases.rows(DB, VALUES);
		System.setProperty("options.default", defaults.toString());
		try {
			// No -co here, so the run is expected to write the host change only into the script.
			Replatform.main(args("-shn", "winhost1", "-thn", "linhost1"));
		} finally {
			System.clearProperty("options.default");
		}
		assertTrue(Files.exists(script) && Files.readString(script).contains("linhost1"));
		// The database snapshot must match the one taken before the run.
		assertEquals(before, TestDatabases.rows(DB, VALUES));
	}

	/** Refused settings (host lists of different lengths; script mode without a file) change and write nothing. */
	@Test
	void refusedSettingsDoNothing() throws Exception {
		List<String> before = TestDatabases.rows(DB, VALUES);
		// Two source hosts against one target host. Calling run directly lets assertDoesNotThrow
		// show that the refusal is logged rather than thrown.
		assertDoesNotThrow(() -> new Replatform(args("-shn", "winhost1,linhost1", "-thn", "i12bad", "-co")).run());
		// Host lists of equal length, but script mode with a format and no -sfi file.
		assertDoesNotThrow(() -> new Replatform(args("-shn", "winhost1,linhost1", "-thn", "i12bad,i12bad", "-sc", "-sf", "sql")).run());
		assertEquals(before, TestDatabases.rows(DB, VALUES));
	}

	/** A host name found in dm_server_config with no projection target: only the projection-target check complains. */
	@Test
	void hostNameCheckCountsHostNames(@TempDir Path dir) throws Exception {
		List<String> errors = new ArrayList<>();
		// Collects each formatted message logged to Replatform's logger. It is started before it
		// is added, and removed in finally so later tests log normally.
		AbstractAppender appender = new AbstractAppender("i12", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				errors.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// The cast to the log4j core Logger is what makes addAppender available.
		Logger logger = (Logger) LogManager.getLogger(Replatform.class.getName());
		logger.addAppender(appender);
		try {
			List<String> args = TestDatabases.target(DB);
			// i12host exists only in server config 3d00001200000002, which has no
			// dm_server_config_r row, so no projection target names it.
			args.addAll(List.of("-so", "unix", "-to", "unix", "-shn", "i12host", "-thn", "i12new", "-sc", "-sf", "sql",
					"-sfi", dir.resolve("hosts.sql").toString()));
			new Replatform(args.toArray(new String[0])).run();
		} finally {
			logger.removeAppender(appender);
		}
		// Exactly one SERVER.INI message is expected, and the failure text lists every captured
		// message.
		assertEquals(1, errors.stream().filter(m -> m.contains("Please check your SERVER.INI")).count(), errors.toString());
	}
}
