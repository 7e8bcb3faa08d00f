/*
 * Runs each extract tool through its main method on rows inserted into repo_src, or on files and
 * Mongo data the test writes, and checks what lands in MongoDB. Every inserted id has 000003 as
 * its third to eighth characters, so the shared cleanup, run before and after all tests, can
 * delete them with one LIKE pattern per table. Each test writes to its own Mongo database, and
 * many read its load collection, where the tools record the objects they extract together with
 * their type.
 */
package com.weldero.monorail.tools;

import static com.weldero.monorail.tools.ExtractTestSupport.args;
import static com.weldero.monorail.tools.ExtractTestSupport.docs;
import static com.weldero.monorail.tools.ExtractTestSupport.mongo;
import static com.weldero.monorail.tools.ExtractTestSupport.sql;
import static com.weldero.monorail.tools.ExtractTestSupport.src;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.monorail.tools.testtools.ObjectGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each extract tool run from its main on rows made in repo_src, checked in MongoDB. */
class ExtractToolsTest {

	/**
	 * clean deletes the test ids' rows from the _s and _r table of each name here. A table a test
	 * writes to must be listed, or its rows stay behind.
	 */
	static final String[] TABLES = { "dm_acl", "dm_user", "dm_group", "dm_audittrail", "dmr_containment", "dm_assembly",
			"dm_workflow", "dmi_workitem", "dmi_package", "dmi_queue_item", "dm_sysobject", "dm_process", "dm_activity",
			"dm_method", "dmc_wfsd_element", "dmc_wfsd_element_string" };
	/**
	 * These are the Mongo databases that clean drops.
	 */
	static final String[] DBS = { "i3_t_acl", "i3_t_audit", "i3_t_gu", "i3_t_vs", "i3_t_wf", "i3_t_tm", "i3_t_reset",
			"i3_t_merge", "i3_t_fsg", "i3_t_og" };

	@BeforeAll
	@AfterAll
	static void clean() throws Exception {
		// One params array holding the pattern serves every statement, each with a single
		// placeholder. The two leading underscores match any first two characters, so ids such as
		// 4500000300000011 and 0000000300000011 both match.
		sql(new Object[] { "__000003%" }, Arrays.stream(TABLES).flatMap(t -> Arrays.stream(new String[] {
				"DELETE FROM " + t + "_s WHERE r_object_id LIKE ?", "DELETE FROM " + t + "_r WHERE r_object_id LIKE ?" }))
				.toArray(String[]::new));
		// The named connections the ACL test registers are removed by name, leaving any other
		// entries in those collections.
		ExtractTestSupport.db("EMAUI").getCollection("db_connection_details").deleteMany(new Document("connectionName", "i3_src"));
		ExtractTestSupport.db("EMAUI").getCollection("mongo_connection_details").deleteMany(new Document("connectionName", "i3_mongo"));
		for (String db : DBS)
			ExtractTestSupport.db(db).drop();
	}

	static Set<String> values(List<Document> docs, String field) {
		// String.valueOf turns a missing field into the text null, and the TreeSet drops
		// duplicates, so the result can be compared with Set.of whatever the document order.
		return docs.stream().map(d -> String.valueOf(d.get(field))).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void aclExtractorWithNamedConnections() throws Exception {
		// Each statement has one placeholder, filled with the ACL id. Together they make an ACL
		// with two accessor rows, at positions 0 and 1.
		sql(new Object[] { "4500000300000011" }, "INSERT INTO dm_acl_s (r_object_id, object_name, owner_name) VALUES (?, 'i3_acl', 'i3_owner')",
				"INSERT INTO dm_acl_r VALUES (?, 0, 'dm_world', 3, 0, false)", "INSERT INTO dm_acl_r VALUES (?, 1, 'i3_user', 7, 0, false)");
		// This registers a named source connection, so the run below passes -scn instead of the
		// -sd, -sc, -su and -sp options.
		ExtractTestSupport.db("EMAUI").getCollection("db_connection_details").insertOne(new Document("connectionName", "i3_src")
				.append("databaseConnectionType", "source").append("databaseDriver", "org.postgresql.Driver")
				.append("databaseConnection", ExtractTestSupport.SRC).append("databaseUsername", "monorail")
				.append("databasePassword", "DM_ENUI=bW9ub3JhaWw="));
		// The run passes no -mp option, so the port is present only in this named Mongo
		// connection.
		ExtractTestSupport.db("EMAUI").getCollection("mongo_connection_details").insertOne(new Document("connectionName", "i3_mongo")
				.append("mongoHost", "localhost").append("mongoPort", 27017).append("mongoUsername", "monorail")
				.append("mongoPassword", "monorail"));

		ACLExtractor.main(new String[] { "-mh", "localhost", "-mu", "monorail", "-mpw", "monorail", "-md", "i3_t_acl",
				"-scn", "i3_src", "-mcn", "i3_mongo", "-wh", "r_object_id = '4500000300000011'" });

		List<Document> load = docs("i3_t_acl", "load", new Document("type", "dm_acl"));
		assertEquals(1, load.size());
		// The load entry takes the ACL name as acl_name and its owner as acl_domain, and both
		// accessors go to dm_acl_rp.
		assertEquals("4500000300000011", load.get(0).get("objId"));
		assertEquals("i3_acl", load.get(0).get("acl_name"));
		assertEquals("i3_owner", load.get(0).get("acl_domain"));
		assertEquals(Set.of("dm_world", "i3_user"), values(docs("i3_t_acl", "dm_acl_rp"), "r_accessor_name"));
	}

	@Test
	void auditTrailExtractor() throws Exception {
		// The second row has no time_stamp, and the test checks that both rows still reach the
		// load collection.
		sql(new Object[] { "5f00000300000011" }, "INSERT INTO dm_audittrail_s (r_object_id, event_name, time_stamp) VALUES (?, 'dm_save', '2024-01-02 03:04:05')");
		sql(new Object[] { "5f00000300000012" }, "INSERT INTO dm_audittrail_s (r_object_id, event_name) VALUES (?, 'dm_checkin')");

		AuditTrailExtractor.main(args(src(), mongo("i3_t_audit"), new String[] { "-wh", "r_object_id IN ('5f00000300000011', '5f00000300000012')" }));

		List<Document> rows = docs("i3_t_audit", "dm_audittrail_sp", new Document("r_object_id", "5f00000300000011"));
		// Dates are stored with slashes between the date parts where the database value has
		// dashes.
		assertEquals("2024/01/02 03:04:05", rows.get(0).get("time_stamp"));
		assertEquals(Set.of("5f00000300000011", "5f00000300000012"), values(docs("i3_t_audit", "load", new Document("type", "dm_audittrail")), "objId"));
	}

	@Test
	void groupUserExtractor() throws Exception {
		// The rows make a user and a group whose member list holds that user.
		sql(new Object[] { "1100000300000011" }, "INSERT INTO dm_user_s (r_object_id, user_name) VALUES (?, 'i3_user')", "INSERT INTO dm_user_r VALUES (?, 0)");
		sql(new Object[] { "1200000300000011" }, "INSERT INTO dm_group_s (r_object_id, group_name) VALUES (?, 'i3_group')",
				"INSERT INTO dm_group_r VALUES (?, 0, 'i3_user', NULL)");

		GroupUserExtractor.main(args(src(), mongo("i3_t_gu"), new String[] { "-uwc", "user_name = 'i3_user'", "-gwc", "group_name = 'i3_group'" }));

		// User and group entries share the load collection and each lacks the other's name field,
		// which puts the text null in both sets.
		assertEquals(Set.of("i3_user", "null"), values(docs("i3_t_gu", "load"), "user_name"));
		assertEquals(Set.of("null", "i3_group"), values(docs("i3_t_gu", "load"), "group_name"));
		assertEquals(Set.of("i3_user"), values(docs("i3_t_gu", "dm_group_rp"), "users_names"));
		assertEquals(1, docs("i3_t_gu", "dm_user_rp").size());
	}

	@Test
	void virtualStructureExtractor() throws Exception {
		// A containment row and an assembly row link the same two document ids.
		sql(new Object[] { "0500000300000011" }, "INSERT INTO dmr_containment_s (r_object_id, parent_id, component_id, order_no) VALUES (?, '0900000300000011', '0900000300000012', 1)");
		sql(new Object[] { "0d00000300000011" }, "INSERT INTO dm_assembly_s (r_object_id, book_id, component_id, depth_no) VALUES (?, '0900000300000011', '0900000300000012', 1)");

		VirtualStructureExtractor.main(args(src(), mongo("i3_t_vs"), new String[] { "-cwc", "r_object_id = '0500000300000011'",
				"-awc", "r_object_id = '0d00000300000011'" }));

		assertEquals("0900000300000012", docs("i3_t_vs", "dmr_containment_sp").get(0).get("component_id"));
		// Numeric columns arrive as strings, so depth_no 1 is stored as "1".
		assertEquals("1", docs("i3_t_vs", "dm_assembly_sp").get(0).get("depth_no"));
		assertEquals(Set.of("dmr_containment", "dm_assembly"), values(docs("i3_t_vs", "load"), "type"));
	}

	@Test
	void workflowInstanceExtractor() throws Exception {
		String wf = "4d00000300000011";
		// These rows, inserted without parameters, make the process and the activity the workflow
		// refers to, plus a structured data element entry on the process.
		sql(new Object[0], "INSERT INTO dm_sysobject_s (r_object_id, object_name) VALUES ('4b00000300000011', 'i3_process'), ('4c00000300000011', 'i3_activity')",
				"INSERT INTO dm_process_s VALUES ('4b00000300000011')", "INSERT INTO dm_activity_s VALUES ('4c00000300000011', 'i3_user')",
				"INSERT INTO dm_process_r (r_object_id, i_position, r_act_def_id, sd_element_name, sd_element_parent_id, sd_element_type)"
						+ " VALUES ('4b00000300000011', 0, '4c00000300000011', 'i3_sd', '0000000300000019', 'dmc_wfsd_element_string')");
		// The single placeholder ties each row to the workflow: its activity name, a work item, a
		// package with one component, a queue item routed to the workflow, and a structured data
		// element.
		sql(new Object[] { wf }, "INSERT INTO dm_workflow_s (r_object_id, object_name, process_id) VALUES (?, 'i3_wf', '4b00000300000011')",
				"INSERT INTO dm_workflow_r (r_object_id, i_position, r_act_name) VALUES (?, 0, 'i3_act')",
				"INSERT INTO dmi_workitem_s (r_object_id, r_workflow_id) VALUES ('4a00000300000011', ?)",
				"INSERT INTO dmi_package_s (r_object_id, r_workflow_id) VALUES ('4900000300000011', ?)",
				"INSERT INTO dmi_package_r (r_object_id, i_position, r_component_id) VALUES ('4900000300000011', 0, '0900000300000011')",
				"INSERT INTO dmi_queue_item_s (r_object_id, item_id, router_id) VALUES ('1b00000300000011', '4a00000300000011', ?)",
				"INSERT INTO dmc_wfsd_element_s VALUES ('0000000300000011', ?, 'i3_sd')");
		sql(new Object[0], "INSERT INTO dmc_wfsd_element_string_s VALUES ('0000000300000011', 'i3 value')");

		WorkflowInstanceExtractor.main(args(src(), mongo("i3_t_wf"), new String[] { "-wc", "r_object_id = '" + wf + "'" }));

		// The process, activity and data element are recorded with a star before their type,
		// unlike the workflow's own objects. The regex keeps only entries whose ids come from this
		// test.
		assertEquals(Set.of("dm_workflow", "dmi_workitem", "dmi_package", "dmi_queue_item", "*dm_process", "*dm_activity", "*sd_element"),
				values(docs("i3_t_wf", "load", new Document("objId", new Document("$regex", "^..000003"))), "type"));
		assertEquals("i3_act", docs("i3_t_wf", "dm_workflow_rp").get(0).get("r_act_name"));
		assertEquals("0900000300000011", docs("i3_t_wf", "dmi_package_rp").get(0).get("r_component_id"));
		// The activity's load entry also carries the name of the process it belongs to.
		assertEquals("i3_process", docs("i3_t_wf", "load", new Document("type", "*dm_activity")).get(0).get("processName"));
		// Structured data rows are copied whole into collections named regtable plus the table
		// name.
		assertEquals("i3 value", docs("i3_t_wf", "regtable.dmc_wfsd_element_string_s").get(0).get("string_value"));
		assertEquals(wf, docs("i3_t_wf", "regtable.dmc_wfsd_element_s").get(0).get("workflow_id"));
	}

	@Test
	void tableMigrator() throws Exception {
		sql(new Object[] { "5f00000300000021" }, "INSERT INTO dm_audittrail_s (r_object_id, event_name, time_stamp) VALUES (?, 'i3_event', '2024-05-06 07:08:09')");

		// -tn names a table and -wh includes its WHERE keyword. The rows land in
		// regtable.dm_audittrail_s with dates rewritten in the slash form.
		TableMigrator.main(args(src(), mongo("i3_t_tm"), new String[] { "-tn", "dm_audittrail_s", "-wh", "WHERE r_object_id = '5f00000300000021'" }));

		List<Document> rows = docs("i3_t_tm", "regtable.dm_audittrail_s");
		assertEquals(1, rows.size());
		assertEquals("i3_event", rows.get(0).get("event_name"));
		assertEquals("2024/05/06 07:08:09", rows.get(0).get("time_stamp"));
	}

	@Test
	void resetMongoForIngestion() {
		// One entry is already ingested with a new id and one is in error, and the reset must
		// treat both alike.
		ExtractTestSupport.db("i3_t_reset").getCollection("load").insertMany(List.of(
				new Document("objId", "0900000300000011").append("newObjId", "0900000300009911").append("status", "ingested"),
				new Document("objId", "0900000300000012").append("status", "error")));

		// Called with only the Mongo options, the reset acts on every entry of the load
		// collection.
		ResetMongoForIngestion.main(mongo("i3_t_reset"));

		List<Document> load = docs("i3_t_reset", "load");
		// Each entry ends with newObjId unassigned and status extracted, including the one that
		// had no newObjId before, while objId is kept.
		assertEquals(Set.of("unassigned"), values(load, "newObjId"));
		assertEquals(Set.of("extracted"), values(load, "status"));
		assertEquals(Set.of("0900000300000011", "0900000300000012"), values(load, "objId"));
	}

	@Test
	void collectionMergeWithRenames(@TempDir Path dir) throws Exception {
		// Both documents in first are keyed by r_object_id, while second, keyed by id, holds extra
		// fields for only the first of them.
		ExtractTestSupport.db("i3_t_merge").getCollection("first").insertMany(List.of(
				new Document("r_object_id", "0900000300000011").append("object_name", "a"),
				new Document("r_object_id", "0900000300000012").append("object_name", "b")));
		ExtractTestSupport.db("i3_t_merge").getCollection("second").insertOne(
				new Document("id", "0900000300000011").append("legacy_code", "X1").append("object_name", "other"));
		// The renames file for collection second holds one rename, legacy_code to code, and -rc
		// names second as the collection it applies to.
		Path renames = Files.writeString(dir.resolve("renames.properties"),
				"second.count=1\nsecond.orig_name.0=legacy_code\nsecond.new_name.0=code\n");

		CollectionMerge.main(args(mongo("i3_t_merge"), new String[] { "-fck", "r_object_id", "-sck", "id", "-fcn", "first",
				"-scn", "second", "-rfp", renames.toString(), "-rc", "second" }));

		// The merged document gains code from second but keeps its own object_name a, so second's
		// differing object_name does not replace it.
		Document merged = docs("i3_t_merge", "first", new Document("r_object_id", "0900000300000011")).get(0);
		assertEquals("X1", merged.get("code"));
		assertEquals("a", merged.get("object_name"));
		assertEquals(2, docs("i3_t_merge", "first").size());
		// The unmatched document is kept, and it has no code field.
		assertEquals(null, docs("i3_t_merge", "first", new Document("r_object_id", "0900000300000012")).get(0).get("code"));
	}

	@Test
	void folderStructureGenerator(@TempDir Path dir) throws Exception {
		// The first line is a header, and each later line starts with a folder path.
		Path list = Files.writeString(dir.resolve("folders.txt"), "folderpath|note\n/a/b|x\n/d|y\n");

		FolderStructureGenerator.main(args(mongo("i3_t_fsg"), new String[] { "-f", list.toString(), "-pr", "/I3Cab" }));

		// The prefix becomes a cabinet, and each path below it a folder. /a/b also produces /a,
		// and every path is recorded once.
		assertEquals(Set.of("/I3Cab", "/I3Cab/a", "/I3Cab/a/b", "/I3Cab/d"), values(docs("i3_t_fsg", "load"), "folderPath"));
		assertEquals(Set.of("a", "b", "d"), values(docs("i3_t_fsg", "dm_folder_sp"), "object_name"));
		assertEquals(Set.of("I3Cab"), values(docs("i3_t_fsg", "dm_cabinet_sp"), "object_name"));
	}

	/** A row whose last field is empty is read as a row of the list. */
	@Test
	void folderStructureGeneratorReadsAnEmptyLastField(@TempDir Path dir) throws Exception {
		// /a/b with an empty last field still yields its folders.
		Path list = Files.writeString(dir.resolve("folders.txt"), "folderpath|note\n/a/b|\n");

		FolderStructureGenerator.main(args(mongo("i3_t_fsg2"), new String[] { "-f", list.toString(), "-pr", "/I3Cab" }));

		assertEquals(Set.of("/I3Cab", "/I3Cab/a", "/I3Cab/a/b"), values(docs("i3_t_fsg2", "load"), "folderPath"));
		// a list holding only its comment line has no folders, and no error
		Path empty = Files.writeString(dir.resolve("empty.txt"), "# no folders yet\n");
		// This run has no -pr, and a list holding only a comment line prints nothing on stderr.
		String err = ExtractTestSupport.printed(true, () -> FolderStructureGenerator.main(args(mongo("i3_t_fsg2"), new String[] { "-f", empty.toString() })));
		assertEquals("", err);
	}

	@Test
	void objectGenerator(@TempDir Path dir) throws Exception {
		Path content = Files.writeString(dir.resolve("content.txt"), "i3");
		// The config has one content file, a root path and two levels. Level 0 makes folders F1
		// and F2 with a title, and level 1 makes two documents in each folder, four in all.
		Path config = Files.writeString(dir.resolve("og.properties"), "file.count=1\nfile.0=" + content + "\nrootpath=/I3Gen\n"
				+ "level.count=2\nlevel.0.foldername=F\nlevel.0.foldercount=2\nlevel.0.foldertype=dm_folder\n"
				+ "level.0.folderprop.title=i3 folder\nlevel.1.docname=D\nlevel.1.doccount=2\nlevel.1.doctype=dm_document\n");
		// An empty settings file is enough for this run.
		Path settings = Files.writeString(dir.resolve("settings.properties"), "");

		// This generator takes -u and -p for the Mongo account, where the other tools take -mu and
		// -mpw.
		ObjectGenerator.main(new String[] { "-mh", "localhost", "-mp", "27017", "-md", "i3_t_og", "-u", "monorail", "-p", "monorail",
				"-c", config.toString(), "-s", settings.toString() });

		// Documents have no folderPath, which gives the null entry, while the root and both
		// folders appear once each.
		assertEquals(Set.of("/I3Gen", "/I3Gen/F1", "/I3Gen/F2", "null"), values(docs("i3_t_og", "load"), "folderPath"));
		assertEquals(Set.of("i3 folder"), values(docs("i3_t_og", "dm_folder_sp"), "title"));
		assertEquals(4, docs("i3_t_og", "dm_document_sp").size());
		// Each content entry stores the configured file path as set_file.
		assertEquals(Set.of(content.toString()), values(docs("i3_t_og", "dmr_content_sp"), "set_file"));
	}

	@Test
	void encryptUtils() {
		// The encrypted form is printed after an ENC: marker, and the text from the marker on is
		// passed to -dp to print the plain password again.
		String enc = ExtractTestSupport.printed(false, () -> EncryptUtils.main(new String[] { "-ep", "secret" })).trim();
		assertTrue(enc.startsWith("Encrypted password is : ENC:"), enc);
		String dec = ExtractTestSupport.printed(false, () -> EncryptUtils.main(new String[] { "-dp", enc.substring(enc.indexOf("ENC:")) }));
		assertEquals("Decrypted Password is : secret", dec.trim());
	}
}
