/*
 * Runs TypeExtractor and checks the CREATE TYPE statements it prints for dm_folder and dm_cabinet,
 * once with the repository login given directly and once with it read from a connection record in
 * MongoDB.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

class TypeExtractorTest {

	/**
	 * Captures what main prints on System.out, restoring the stream even if main throws.
	 */
	static String script(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TypeExtractor.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void writesTheCreateTypeScript() throws Exception {
		// -l takes a comma-separated list of type names.
		String s = script("-rn", "repo_src", "-ru", "dmadmin", "-rp", "dmadmin", "-l", "dm_folder,dm_cabinet");
		assertTrue(s.contains("CREATE TYPE \"dm_folder\" (\"r_folder_path\" STRING(740) REPEATING,\"i_ancestor_id\" ID REPEATING) SUPERTYPE \"dm_sysobject\""), s);
		assertTrue(s.contains("CREATE TYPE \"dm_cabinet\" (\"is_private\" BOOLEAN) SUPERTYPE \"dm_folder\""), s);
	}

	@Test
	void takesTheRepositoryFromAConnectionName() throws Exception {
		try (MongoClient m = StandInServers.mongo()) {
			// A target connection record in EMAUI.repo_connection_details that -rcn i6_rcn
			// resolves to repo_src and its login.
			m.getDatabase("EMAUI").getCollection("repo_connection_details").insertOne(new Document("connectionName", "i6_rcn")
					.append("repoConnectionType", "target").append("repoName", "repo_src")
					.append("repoUsername", "dmadmin").append("repoPassword", "dmadmin"));
		}
		String s = script("-rcn", "i6_rcn", "-mh", "127.0.0.1", "-mp", "27017", "-mu", "monorail", "-mpw", "monorail",
				"-l", "dm_cabinet");
		assertTrue(s.contains("CREATE TYPE \"dm_cabinet\" (\"is_private\" BOOLEAN) SUPERTYPE \"dm_folder\""), s);
	}
}
