/*
 * Runs ConnectionChecker against MongoDB, the JDBC source and the repository, then counts the
 * errors it collects. The right password must give none, and a wrong one exactly one, of the
 * repository kind.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClient;

class ConnectionCheckerTest {

	static String[] args(String repoPassword, String... more) {
		try (MongoClient m = StandInServers.mongo()) {
			// Inserting one document creates the i6_cc database on the Mongo server before the
			// checker connects to it.
			m.getDatabase("i6_cc").getCollection("x").insertOne(new Document("a", 1));
		}
		return StandInServers.concat(StandInServers.mongoArgs("i6_cc"), StandInServers.jdbcArgs(),
				new String[] { "-rn", "repo_tgt", "-ru", "dmadmin", "-rp", repoPassword, "-sf", "target", "-tf", "target" }, more);
	}

	@Test
	void checksEveryConnectionAndReportsAWrongPassword() {
		ConnectionChecker ok = new ConnectionChecker(args("dmadmin"));
		ok.run();
		assertEquals(0, ok.errorList.size(), ok.errorList.toString());

		ConnectionChecker bad = new ConnectionChecker(args("wrong"));
		bad.run();
		assertEquals(1, bad.errorList.size());
		assertTrue(bad.errorList.get(0).startsWith("Repository connection error."), bad.errorList.get(0));
	}

	@Test
	void passesTheDomain() throws Exception {
		// settings installs a domain entry for repo_tgt and returns the previous
		// dfc.stub.properties value. The finally puts that value back so later tests run without
		// the domain.
		String settings = StandInServers.settings("repo_tgt.domain", "corp");
		try {
			ConnectionChecker checker = new ConnectionChecker(args("dmadmin", "-d", "corp"));
			checker.run();
			assertEquals(0, checker.errorList.size(), checker.errorList.toString());
		} finally {
			System.setProperty("dfc.stub.properties", settings);
		}
	}
}
