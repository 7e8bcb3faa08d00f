/*
 * Tests Report and ConsistencyChecker against PostgreSQL and MongoDB on localhost. setUp builds a
 * source and a target repository database from the ReportTest.sql resource, with different id
 * digits. It then copies the source rows into three Mongo databases: EXT and FLT get all five
 * types, TRN gets dm_document plus a .ORIG copy. runReport deletes older files with the expected
 * prefix, calls Report.main and returns the single PDF's text, so the assertions match whole
 * lines. Only the last test changes FLT; the other tests read EXT, TRN or the EMAUI collections
 * they add and remove.
 */
package com.weldero.monorail.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.tools.report.ConsistencyChecker;
import com.weldero.monorail.tools.report.ReportModes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Report as its main does on repository databases made from stubs/repository.sql and on Mongo
 * databases copied from them, and reads the counts back from the PDF it wrote.
 */
class ReportTest {

	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static final String SRC = "i10_src", TGT = "i10_tgt", EXT = "i10_ext", TRN = "i10_trn", FLT = "i10_flt";
	/**
	 * copyToMongo reads each of these as two tables, type_sp and type_rp, and writes collections
	 * of the same names.
	 */
	static final String[] TYPES = {"dm_cabinet", "dm_document", "dmr_content", "dm_relation", "dm_acl"};
	/**
	 * Created in setUp and shared by every test and by tearDown.
	 */
	static MongoClient mongo;

	static Connection pg(String db) throws Exception {
		return DriverManager.getConnection(PG + db, "monorail", "monorail");
	}

	/** Makes a repository database with the rows of ReportTest.sql, '#' replaced by digit. */
	static void createRepository(String db, String digit) throws Exception {
		String rows = new String(ReportTest.class.getResourceAsStream("ReportTest.sql").readAllBytes());
		// The digit makes the two databases' ids differ: '#' becomes 0 in the source and 8 in the
		// target.
		TestDatabases.create(db, rows.replace("#", digit));
	}

	/** Copies the rows of the source database into Mongo as an extraction does: all values as text. */
	static void copyToMongo(String db, String... types) throws Exception {
		MongoDatabase m = mongo.getDatabase(db);
		// Timestamps are stored as text in this pattern, e.g. 2024/01/31 23:00:00. Other columns
		// are stored via getString, and null columns are left out of the document.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try (Connection c = pg(SRC); Statement s = c.createStatement()) {
			for (String type : types) {
				for (String part : new String[] {"_sp", "_rp"}) {
					ResultSet rs = s.executeQuery("SELECT * FROM " + type + part);
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Document d = new Document();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							String v = md.getColumnType(i) == Types.TIMESTAMP && rs.getTimestamp(i) != null
									? format.format(rs.getTimestamp(i)) : rs.getString(i);
							if (v != null)
								d.put(md.getColumnName(i), v);
						}
						// dm_relation_rp rows are read but not stored, which gives the
						// "dm_relation 1 0 0" report line.
						if (part.equals("_rp") && type.equals("dm_relation"))
							continue;
						m.getCollection(type + part).insertOne(d);
						// Each _sp row also gets a load entry whose new id has its ninth character
						// set to 8, e.g. 0900001000000001 becomes 0900001080000001.
						String id = rs.getString("r_object_id");
						if (part.equals("_sp"))
							m.getCollection("load").insertOne(new Document("type", type).append("objId", id)
									.append("newObjId", id.substring(0, 8) + "8" + id.substring(9)));
					}
				}
			}
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		mongo = new MongoClient(new ServerAddress("127.0.0.1", 27017),
				Arrays.asList(MongoCredential.createCredential("monorail", "admin", "monorail".toCharArray())));
		// Running tearDown first clears what an aborted earlier run left behind. Mongo drop and
		// DROP DATABASE IF EXISTS both accept missing databases.
		tearDown();
		createRepository(SRC, "0");
		createRepository(TGT, "8");
		copyToMongo(EXT, TYPES);
		copyToMongo(FLT, TYPES);
		copyToMongo(TRN, "dm_document");
		// The copy under the .ORIG name gives TRN a second collection with the same two documents,
		// seen as "dm_document.ORIG 2 0 0".
		for (Document d : mongo.getDatabase(TRN).getCollection("dm_document_sp").find())
			mongo.getDatabase(TRN).getCollection("dm_document_sp.ORIG").insertOne(d);
	}

	@AfterAll
	static void tearDown() throws Exception {
		for (String db : new String[] {EXT, TRN, FLT})
			mongo.getDatabase(db).drop();
		TestDatabases.drop(SRC);
		TestDatabases.drop(TGT);
	}

	static String[] args(String mongoDb, String... more) {
		// Mongo login and database first, then source and target JDBC settings. Callers append the
		// mode and any check options.
		List<String> a = new ArrayList<>(Arrays.asList("-mh", "127.0.0.1", "-mp", "27017", "-mu", "monorail", "-mpw",
				"monorail", "-md", mongoDb, "-sd", "org.postgresql.Driver", "-sc", PG + SRC, "-su", "monorail", "-sp",
				"monorail", "-td", "org.postgresql.Driver", "-tc", PG + TGT, "-tu", "monorail", "-tp", "monorail"));
		a.addAll(Arrays.asList(more));
		return a.toArray(new String[0]);
	}

	/** Runs Report's main and returns the text of the PDF it wrote, whose name starts with prefix. */
	static String runReport(String prefix, String... args) throws Exception {
		File dir = new File(".");
		// Removing earlier files with the prefix is what lets the single-PDF assertion hold across
		// runs.
		for (File f : dir.listFiles((d, n) -> n.startsWith(prefix)))
			f.delete();
		Report.main(args);
		File[] pdfs = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".pdf"));
		assertEquals(1, pdfs.length, "one PDF " + prefix + "*");
		try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
			// Runs of spaces and tabs collapse to one space, so table columns compare as
			// single-spaced text.
			return new PDFTextStripper().getText(pdf).replaceAll("[ \t]+", " ");
		} finally {
			pdfs[0].delete();
		}
	}

	static void assertHas(String text, String... lines) {
		for (String line : lines)
			assertTrue(text.contains(line + "\n") || text.contains(line + "\r"), "'" + line + "' in:\n" + text);
	}

	@Test
	void extractReportCountsTheMongoCollectionsAndTheLoadTypes() throws Exception {
		String pdf = runReport("ExtractReport_" + EXT, args(EXT, "-mo", "Extract"));
		// Collection total 13 is the sum of the first two counts of each type: 1+1, 2+3, 1+1, 1+0,
		// 1+2. Load total 6 is one load entry for each copied _sp row.
		assertHas(pdf, "dm_cabinet 1 1 1", "dm_document 2 3 2", "dmr_content 1 1 1", "dm_relation 1 0 0", "dm_acl 1 2 1",
				"Collection total: 13", "dm_document 2", "Load total: 6");
	}

	@Test
	void extractCheckComparesMongoWithTheSourceDatabase() throws Exception {
		String pdf = runReport("EXTRACTCCheck_", args(EXT, "-mo", "Extract", "-cc", "-c", "i10_cabinet"));
		assertHas(pdf, "Count check: passed", "dm_cabinet_r 1", "dm_document_s 2", "dm_document_r 3", "dm_relation_s 1",
				"dm_acl_r 2", "Data check: passed (all objects)", "dm_document 0", "dm_acl 0");
	}

	@Test
	void transformReportCountsTheOriginalCollectionsApart() throws Exception {
		String pdf = runReport("TransformReport_" + TRN, args(TRN, "-mo", "Transform"));
		// Collection total 7 is 2+3 for dm_document plus 2+0 for its .ORIG copy. Load total 2
		// counts the two dm_document load entries.
		assertHas(pdf, "dm_document 2 3 2", "dm_document.ORIG 2 0 0", "Collection total: 7", "dm_document 2", "Load total: 2");
	}

	@Test
	void ingestReportCountsTheTargetDatabase() throws Exception {
		String pdf = runReport("IngestReport_", args(EXT, "-mo", "Ingest", "-c", "i10_cabinet"));
		// The ingest report counts the target database, whose rows mirror the source with a
		// different id digit, so the totals equal the extract's.
		assertHas(pdf, "dm_cabinet 1 1", "dm_document 2 3", "dmr_content 1 1", "dm_relation 1 0", "dm_acl 1 2", "Total: 13");
	}

	@Test
	void ingestCheckComparesMongoWithTheTargetDatabase() throws Exception {
		String pdf = runReport("INGESTCCheck_", args(EXT, "-mo", "Ingest", "-cc", "-rcc", "5", "-c", "i10_cabinet"));
		// -rcc 5 shows up as the "5 random objects per type" wording of the data check.
		assertHas(pdf, "Count check: passed", "dm_document_s 2", "dm_document_r 3", "dm_acl_r 2",
				"Data check: passed (5 random objects per type)", "dm_document 0", "dmr_content 0");
	}

	/**
	 * System.err is swapped for a buffer and restored in finally, even when main throws.
	 */
	static String stderrOfMain(String... args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			Report.main(args);
		} finally {
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	void aMissingModePrintsTheUsage() {
		// No -mo option, so the report is expected to print the usage.
		String err = stderrOfMain(args(EXT));
		assertTrue(err.contains("Incorrect or No mode parameter provided!") && err.contains("Report Parameters:"), err);
	}

	@Test
	void namedConnectionsComeFromEmauiWithTheirSchemaAndAMissingPortIsReported() throws Exception {
		// The named connections live in the EMAUI database. The finally block deletes them by
		// name, so reruns do not find duplicates.
		MongoDatabase emaui = mongo.getDatabase("EMAUI");
		Document source = new Document("connectionName", "i10_source").append("databaseConnectionType", "source")
				.append("databaseDriver", "org.postgresql.Driver").append("databaseConnection", PG + SRC)
				.append("databaseUsername", "monorail").append("databasePassword", "monorail").append("databaseSchema", "public");
		Document mongoConnection = new Document("connectionName", "i10_mongo").append("mongoHost", "localhost")
				.append("mongoPort", 27017).append("mongoUsername", "monorail").append("mongoPassword", "monorail");
		emaui.getCollection("db_connection_details").insertOne(source);
		emaui.getCollection("mongo_connection_details").insertOne(mongoConnection);
		try {
			Report report = new Report(new String[] {"-mh", "127.0.0.1", "-mp", "27017", "-mu", "monorail", "-mpw",
					"monorail", "-md", EXT, "-mo", "Extract", "-scn", "i10_source", "-mcn", "i10_mongo"});
			report.init();
			assertEquals(PG + SRC, report.getSourceJdbcConnection());
			// The schema from the connection entry comes back with a trailing dot.
			assertEquals("public.", report.getSchema());
			assertEquals("localhost", report.getMongoHost());
		} finally {
			emaui.getCollection("db_connection_details").deleteOne(new BasicDBObject("connectionName", "i10_source"));
			emaui.getCollection("mongo_connection_details").deleteOne(new BasicDBObject("connectionName", "i10_mongo"));
		}
		// Same options as before but without -mp, which must be reported on stderr.
		String err = stderrOfMain("-mh", "127.0.0.1", "-mu", "monorail", "-mpw", "monorail", "-md", EXT, "-mo", "Extract");
		assertTrue(err.contains("Mongo DB Port number must be provided!"), err);
	}

	/**
	 * Calls the checker directly on the given Mongo database, limited to the cabinet id in the SQL
	 * condition. It deletes the check files the call writes in finally.
	 */
	static boolean check(MongoDatabase db) throws Exception {
		try {
			return new ConsistencyChecker(db, ReportModes.EXTRACT).checkConsistency(0, "i_cabinet_id IN ('0c00001000000001')",
					"org.postgresql.Driver", PG + SRC, "monorail", "monorail", true, null, null, "", 1);
		} finally {
			for (File f : new File(".").listFiles((d, n) -> n.startsWith("EXTRACTCCheck_")))
				f.delete();
		}
	}

	@Test
	void theCheckFailsOnACountMismatchAndOnAMissingValueWhoseDefaultDiffers() throws Exception {
		MongoDatabase flt = mongo.getDatabase(FLT);
		// An extra document with only an id, so the Mongo count exceeds the database count by one.
		BasicDBObject extra = new BasicDBObject("r_object_id", "0900001000000099");
		flt.getCollection("dm_document_sp").insertOne(new Document(extra));
		assertFalse(check(flt), "one document more in Mongo than in the database");
		// The extra document is removed before the second case, so only the missing title can make
		// the check fail.
		flt.getCollection("dm_document_sp").deleteOne(extra);
		flt.getCollection("dm_document_sp").updateOne(new BasicDBObject("r_object_id", "0900001000000001"),
				new BasicDBObject("$unset", new BasicDBObject("title", "")));
		// The defaults file is written at the root of the test class path and deleted in finally,
		// so no other check sees the default.
		Path defaults = Paths.get(ReportTest.class.getResource("/").toURI()).resolve("defaults_dm_document.properties");
		Files.writeString(defaults, "title=untitled\n");
		try {
			assertFalse(check(flt), "title missing in Mongo, and its default differs from the database's");
		} finally {
			Files.delete(defaults);
		}
	}
}
