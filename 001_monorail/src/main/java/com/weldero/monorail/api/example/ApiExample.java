package com.weldero.monorail.api.example;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.weldero.monorail.api.AccessControlList;
import com.weldero.monorail.api.AliasSet;
import com.weldero.monorail.api.AliasSetCache;
import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.Folder;
import com.weldero.monorail.api.FolderCache;
import com.weldero.monorail.api.Group;
import com.weldero.monorail.api.RegisteredTable;
import com.weldero.monorail.api.Relation;
import com.weldero.monorail.commons.SourceType;
import com.weldero.monorail.reader.ReaderBean;
import com.weldero.monorail.reader.ReaderFactory;
import com.weldero.monorail.reader.SourceReader;
import com.weldero.monorail.reporting.Reporter;
import com.weldero.monorail.repositorytools.idlookups.IDLookupFactory;
import com.weldero.monorail.repositorytools.idlookups.IIDLookup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Goes once through the shared API against a MongoDB and a repository database: a document with a
 * rendition in a folder of a FolderCache, a relation, a group, an ACL, an alias set of an
 * AliasSetCache, a registered table, a CSV and an .xlsx file read through ReaderFactory, an id
 * looked up in the database and in Mongo, and a process report. It prints what came back.
 *
 * Usage: ApiExample [mongoDb [jdbcUrl]], by default i13_api on 127.0.0.1:27017 (monorail/monorail)
 * and jdbc:postgresql://127.0.0.1:5432/repo_tgt (monorail/monorail). The Mongo database is dropped
 * first; the id map table i13_id_map is made in the repository database if it is missing.
 */
public class ApiExample {

	static final String HOST = "127.0.0.1";
	static final String USER = "monorail";
	static final String PASSWORD = "monorail";
	/** The new id the example maps its document to, in the repository database. */
	static final String NEW_ID = "0900001300000001";

	public static void main(String[] args) throws Exception {
		String dbName = args.length > 0 ? args[0] : "i13_api";
		String jdbcUrl = args.length > 1 ? args[1] : "jdbc:postgresql://127.0.0.1:5432/repo_tgt";
		Path dir = Files.createTempDirectory("i13-api");

		MongoClient mongo = new MongoClient(new ServerAddress(HOST, 27017),
				Arrays.asList(MongoCredential.createCredential(USER, "admin", PASSWORD.toCharArray())));
		mongo.getDB(dbName).dropDatabase();
		EMAFactory f = new EMAFactory(mongo, null, dbName);
		DB db = f.getDB();

		// A document with its content and a rendition, in a folder made through a FolderCache
		FolderCache folders = f.newFolderCache();
		Folder folder = folders.getCreateFolder("/I13 Cabinet/Reports");
		AccessControlList acl = f.newAccessControlList("i13_acl", "dmadmin");
		acl.addAccessor("dm_world", 3, false);
		acl.addAccessor("i13_group", 6, true);
		Document doc = f.newDocument("report.txt");
		doc.setTitle("Quarterly report");
		doc.setParentFolder(folder);
		doc.setACL(acl);
		doc.setContent(write(dir, "report.txt", "The quarter went well.").toFile(), "crtext");
		doc.addRendition(write(dir, "report.pdf", "%PDF-1.4 stand-in").toFile(), "pdf");
		doc.write();
		folders.writeAll();
		acl.write();
		show(db, "dm_document_sp", "object_name", "title", "acl_name", "i_contents_id", "a_content_type");
		show(db, "dm_document_rp", "i_folder_id", "r_version_label");
		show(db, "dmr_content_sp", "rendition", "full_format", "content_size");
		show(db, "dm_cabinet_sp", "object_name");
		show(db, "dm_folder_rp", "r_folder_path", "i_folder_id");
		show(db, "dm_acl_rp", "r_accessor_name", "r_accessor_permit");

		// A relation from the folder to the document, a group
		Relation rel = f.newRelation("i13_filed_in");
		rel.setParent(folder);
		rel.setChild(doc);
		rel.write();
		show(db, "dm_relation_sp", "relation_name", "parent_id", "child_id");
		Group group = f.newGroup("i13_group");
		group.addUserName("dmadmin");
		group.write();
		show(db, "dm_group_sp", "group_name");
		show(db, "dm_group_rp", "users_names");

		// An alias set through an AliasSetCache: the second call returns the same set
		AliasSetCache aliasSets = f.newAliasSetCache();
		AliasSet aliases = aliasSets.getCreateAliasSet("i13_aliases", "dmadmin");
		aliases.addAlias(aliases.new Alias(1, "reviewer", "who reviews", "dmadmin"));
		System.out.println("alias set cached: " + (aliasSets.getCreateAliasSet("i13_aliases", "other") == aliases));
		aliasSets.writeAll();
		show(db, "dm_alias_set_sp", "object_name", "owner_name");
		show(db, "dm_alias_set_rp", "alias_name", "alias_value");

		// A registered table
		RegisteredTable table = new RegisteredTable(f, "i13_formats", "name,dos_extension");
		table.insert("crtext,txt");
		table.insert("pdf,pdf");
		table.write();
		show(db, "regtable.i13_formats", "name", "dos_extension");

		// A CSV and an .xlsx file read through ReaderFactory (the sheet's table starts at column B)
		Path csv = write(dir, "docs.csv", "object_name,title\nalpha.txt,Alpha\nbeta.txt,\"Beta, second\"\n");
		read("csv", ReaderFactory.getReader(SourceType.CSV, new ReaderBean(csv.toString(), ',')));
		Path xlsx = dir.resolve("docs.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx.toFile())) {
			Sheet sheet = wb.createSheet("docs");
			String[][] cells = { { "object_name", "title" }, { "gamma.txt", "Gamma" }, { "delta.txt", "Delta" } };
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				row.createCell(1).setCellValue(cells[r][0]);
				row.createCell(2).setCellValue(cells[r][1]);
			}
			wb.write(out);
		}
		read("xlsx", ReaderFactory.getReader(SourceType.XL, new ReaderBean(xlsx.toString(), 0, 3)));

		// The document's id mapped to a new one in the database, then in the Mongo load queue
		try (Connection conn = DriverManager.getConnection(jdbcUrl, USER, PASSWORD)) {
			conn.createStatement().execute("CREATE TABLE IF NOT EXISTS i13_id_map (old_id varchar(16), new_id varchar(16))");
			sql(conn, "DELETE FROM i13_id_map WHERE old_id = ?", doc.getObjectId());
			sql(conn, "INSERT INTO i13_id_map (old_id, new_id) VALUES (?, ?)", doc.getObjectId(), NEW_ID);
		}
		Properties dbProps = props("driver", "org.postgresql.Driver", "connection", jdbcUrl, "username", USER,
				"password", PASSWORD, "tablename", "i13_id_map", "oldidfield", "old_id", "newidfield", "new_id");
		for (String lookupClass : new String[] { "DatabaseIDLookup", "DatabaseIDLookupWithCache" }) {
			dbProps.setProperty(IDLookupFactory.CLASSNAME, "com.weldero.monorail.repositorytools.idlookups." + lookupClass);
			lookup(lookupClass, IDLookupFactory.getInstanceForConfig(dbProps), doc.getObjectId(), NEW_ID);
		}
		db.getCollection("load").update(new BasicDBObject("objId", doc.getObjectId()),
				new BasicDBObject("$set", new BasicDBObject("newObjId", NEW_ID)));
		Properties mongoProps = props(IDLookupFactory.CLASSNAME, "com.weldero.monorail.repositorytools.idlookups.MongoIDLookupWithCache",
				"mongo.count", "1", "mongo.0.host", HOST, "mongo.0.port", "27017", "mongo.0.username", USER,
				"mongo.0.password", PASSWORD, "source.count", "1", "source.0.mongo", "0",
				"source.0.dbcollection", dbName + ".load", "source.0.fields", "objId,newObjId");
		lookup("MongoIDLookupWithCache", IDLookupFactory.getInstanceForConfig(mongoProps), doc.getObjectId(), NEW_ID);

		// The process report, written to Report-ApiExample-<time>.txt in the working directory,
		// printed and deleted
		Reporter report = new Reporter(ApiExample.class);
		report.writeln("documents: " + f.getDocCount());
		report.writeln("folders: " + f.getFolderCount());
		report.writeln("relations: " + f.getRelationCount());
		report.writeln("groups: " + f.getGroupCount());
		report.writeln("acls: " + f.getAclCount());
		report.close();
		File[] reports = new File(".").listFiles((d, n) -> n.startsWith("Report-ApiExample-") && n.endsWith(".txt"));
		Arrays.sort(reports, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		System.out.println("report " + reports[0].getName() + ":");
		for (String line : Files.readAllLines(reports[0].toPath()))
			if (!line.isEmpty())
				System.out.println("  " + line);
		reports[0].delete();

		f.close();
		for (File file : dir.toFile().listFiles())
			file.delete();
		dir.toFile().delete();
	}

	static Path write(Path dir, String name, String text) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes("UTF-8"));
	}

	/** Prints the named fields of every document of the collection. */
	static void show(DB db, String coll, String... fields) {
		for (DBObject dbo : db.getCollection(coll).find()) {
			StringBuilder sb = new StringBuilder(coll + (dbo.containsField("r_object_id") ? " " + dbo.get("r_object_id") : "") + ":");
			for (String field : fields)
				sb.append(" ").append(field).append("=").append(dbo.get(field));
			System.out.println(sb);
		}
	}

	static void read(String what, SourceReader reader) throws Exception {
		reader.init();
		for (Object row = reader.getNextRow(); row != null; row = reader.getNextRow())
			System.out.println(what + " row: " + new TreeMap<>((Map<?, ?>) row));
		reader.close();
	}

	static void sql(Connection conn, String statement, String... params) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	static Properties props(String... keysAndValues) {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return p;
	}

	static void lookup(String what, IIDLookup lkup, String oldId, String newId) {
		System.out.println(what + ": new for " + oldId + " = " + lkup.getNewIDforOldID(oldId)
				+ ", old for " + newId + " = " + lkup.getOldIDforNewID(newId));
		lkup.deinit();
	}
}
