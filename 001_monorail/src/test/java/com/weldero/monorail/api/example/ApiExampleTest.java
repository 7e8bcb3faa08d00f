/*
 * Runs ApiExample's main against a local MongoDB and checks what it stored and printed. It then
 * checks parts of the API one at a time: an EMAFactory's alias set cache, its ACL count and an
 * audit event, the Mongo and database id lookups before and after deinit, and the .xlsx reader on
 * a table that starts past column A. All tests share one MongoClient, made when the class loads
 * and closed after the last test.
 */
package com.weldero.monorail.api.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.api.AliasSetCache;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.reader.ReaderBean;
import com.weldero.monorail.reader.XLTypeReader;
import com.weldero.monorail.repositorytools.idlookups.IDLookupFactory;
import com.weldero.monorail.repositorytools.idlookups.IIDLookup;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API example run on the stand-ins, and the known faults on its paths. */
class ApiExampleTest {

	/**
	 * This client connects without credentials, while ApiExample's own client authenticates as
	 * monorail against admin.
	 */
	static final MongoClient MONGO = new MongoClient("127.0.0.1", 27017);

	@AfterAll
	static void close() {
		MONGO.close();
	}

	/**
	 * Reads the whole collection into a list. A missing or empty collection gives an empty list,
	 * so the get(0) calls below would throw IndexOutOfBoundsException.
	 */
	static List<Document> docs(MongoDatabase db, String coll) {
		return db.getCollection(coll).find().into(new ArrayList<>());
	}

	@Test
	void exampleWritesTheObjectsAndPrintsWhatCameBack() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the lines main prints can be searched; the finally
		// block puts the old stream back even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			// Only the Mongo database name is passed, so main uses its default JDBC URL, and that
			// repository database must be reachable for the id map steps.
			ApiExample.main(new String[] { "i13_example" });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString();
		MongoDatabase db = MONGO.getDatabase("i13_example");

		Document doc = docs(db, "dm_document_sp").get(0);
		assertEquals("i13_acl", doc.get("acl_name"));
		// There are two content records, with rendition values 0 and 2. Sorting them first keeps
		// the check independent of the order Mongo returns them in.
		assertEquals("[0, 2]", docs(db, "dmr_content_sp").stream().map(d -> d.get("rendition")).sorted().collect(Collectors.toList()).toString());
		assertEquals("/I13 Cabinet/Reports", docs(db, "dm_folder_rp").get(0).get("r_folder_path"));
		assertEquals(doc.get("r_object_id"), docs(db, "dm_relation_sp").get(0).get("child_id"));
		assertEquals("i13_group", docs(db, "dm_group_sp").get(0).get("group_name"));
		assertEquals("reviewer", docs(db, "dm_alias_set_rp").get(0).get("alias_name"));
		assertEquals(2, docs(db, "regtable.i13_formats").size());
		// The quoted CSV field "Beta, second" has to come back as one value, comma included.
		// ApiExample prints each row as a TreeMap, so the keys appear in sorted order.
		assertTrue(out.contains("csv row: {object_name=beta.txt, title=Beta, second}"), out);
		// do00000000000000 is the object id the document got, as printed by main. The line shows
		// both directions of the cached database lookup.
		assertTrue(out.contains("DatabaseIDLookupWithCache: new for do00000000000000 = 0900001300000001, old for 0900001300000001 = do00000000000000"), out);
		// The two leading spaces come from ApiExample, which indents each non-empty report line.
		assertTrue(out.contains("  documents: 1"), out);
	}

	@Test
	void factoryMakesAliasSetCachesAndCountsItsAcls() throws Exception {
		EMAFactory f = new EMAFactory(MONGO, null, "i13_faults");
		AliasSetCache cache = f.newAliasSetCache();
		// The same name with a different owner still returns the cached set.
		assertSame(cache.getCreateAliasSet("i13_set", "a"), cache.getCreateAliasSet("i13_set", "b"));
		f.newAccessControlList("i13_acl_1", "dmadmin");
		f.newAccessControlList("i13_acl_2", "dmadmin");
		// Both ACLs count even though neither was written.
		assertEquals(2, f.getAclCount());
		// an audit event of an object that has no version labels yet
		assertEquals(null, f.newSysObject("i13_new").addAuditEvent().getVersionLabel());
	}

	@Test
	void idLookupsFindEachIdInItsOwnFieldUntilDeinit() {
		// The collection is dropped first so it holds only the one mapping inserted next.
		MONGO.getDatabase("i13_faults").getCollection("idmap").drop();
		MONGO.getDatabase("i13_faults").getCollection("idmap").insertOne(new Document("objId", "0900001300000002").append("newObjId", "0900001380000002"));
		Properties p = new Properties();
		// mongo.count and source.count give how many numbered mongo and source blocks follow.
		// source.0.mongo points at mongo block 0, dbcollection is database.collection, and fields
		// names the old id field and then the new one.
		p.setProperty(IDLookupFactory.CLASSNAME, "com.weldero.monorail.repositorytools.idlookups.MongoIDLookupWithCache");
		p.setProperty("mongo.count", "1");
		p.setProperty("mongo.0.host", "127.0.0.1");
		p.setProperty("mongo.0.port", "27017");
		p.setProperty("source.count", "1");
		p.setProperty("source.0.mongo", "0");
		p.setProperty("source.0.dbcollection", "i13_faults.idmap");
		p.setProperty("source.0.fields", "objId,newObjId");
		IIDLookup lkup = IDLookupFactory.getInstanceForConfig(p);
		assertEquals("0900001380000002", lkup.getNewIDforOldID("0900001300000002"));
		assertEquals("0900001300000002", lkup.getOldIDforNewID("0900001380000002"));
		// deinit closes its Mongo client: a lookup after it cannot query any more
		lkup.deinit();
		// 0900001300000003 has not been looked up before, so answering it needs a query.
		assertThrows(IllegalStateException.class, () -> lkup.getNewIDforOldID("0900001300000003"));
		// and the database lookup's connection
		p.clear();
		// Uses a table of the repository database as the id map: each dm_type_s name maps to its
		// super_name.
		p.putAll(Map.of(IDLookupFactory.CLASSNAME, "com.weldero.monorail.repositorytools.idlookups.DatabaseIDLookupWithCache", "driver",
				"org.postgresql.Driver", "connection", "jdbc:postgresql://127.0.0.1:5432/repo_src", "username", "monorail", "password", "monorail",
				"tablename", "dm_type_s", "oldidfield", "name", "newidfield", "super_name"));
		IIDLookup dbLkup = IDLookupFactory.getInstanceForConfig(p);
		assertEquals("dm_sysobject", dbLkup.getNewIDforOldID("dm_document"));
		dbLkup.deinit();
		// After deinit, this lookup gives null for an id it has not seen, where the Mongo lookup
		// throws.
		assertEquals(null, dbLkup.getNewIDforOldID("dm_folder"));
	}

	@Test
	void xlRowsAreKeyedByTheHeaderWhenTheTableStartsPastColumnA(@TempDir Path dir) throws Exception {
		Path xlsx = dir.resolve("t.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx.toFile())) {
			Sheet sheet = wb.createSheet();
			String[][] cells = { { "name", "size" }, { "a", "1" } };
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				// The header and the row sit in columns C and D, with nothing in A or B.
				row.createCell(2).setCellValue(cells[r][0]);
				row.createCell(3).setCellValue(cells[r][1]);
			}
			wb.write(out);
		}
		// In both uses the third argument is one past the last filled column index: 3 for columns
		// B and C in ApiExample, and 4 for C and D here.
		XLTypeReader reader = new XLTypeReader(new ReaderBean(xlsx.toString(), 0, 4));
		reader.init();
		// The empty columns before the table add no keys, so the row maps only name and size.
		assertEquals(Map.of("name", "a", "size", "1"), reader.getNextRow());
		reader.close();
	}
}
