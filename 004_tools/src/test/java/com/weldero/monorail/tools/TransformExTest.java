/*
 * Runs TransformEx end to end against MongoDB and PostgreSQL data built with TransformTestSupport,
 * one test per mapping feature. Each test seeds a fresh Mongo database with a type's _sp and _rp
 * rows and load entries, writes a transform properties file or a script, and calls main with the
 * Mongo options. It then reads back the new collections, the .ORIG copies and the load entries.
 * The users inserted once before all tests feed the owner lookups. The error tests reset the
 * status singleton first and look for the ValueMapperException text on System.err.
 */
package com.weldero.monorail.tools;

import static com.weldero.monorail.tools.TransformTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.DB;
import com.mongodb.DBObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TransformExTest {

	@BeforeAll
	static void users() throws Exception {
		// This class's user rows are deleted first so each run starts from the same two users.
		sql("DELETE FROM dm_user_s WHERE r_object_id LIKE '11000008%'");
		sql("INSERT INTO dm_user_s (r_object_id, user_name, user_os_name) VALUES ('1100000800000001', 'i8owner1', 'i8os1')");
		sql("INSERT INTO dm_user_s (r_object_id, user_name, user_os_name) VALUES ('1100000800000002', 'i8owner2', 'i8os2')");
	}

	@Test
	void transformFileRenamesTheTypeAndMapsValues() throws Exception {
		// Row one has a padded name, subject A, a date in slash format, owner i8owner1 and two
		// keywords; row two has subject B and an owner with no user row, so it exercises each
		// mapper's default.
		DB db = seed("i8_tx_tf", "i8_old",
				new String[] { "0900000810000001", "object_name", "  one  ", "subject", "A", "r_creation_date",
						"2024/01/15 10:20:30", "owner_name", "i8owner1", "rp:keywords", "k1", "rp:keywords", "k2" },
				new String[] { "0900000810000002", "object_name", "two", "subject", "B", "owner_name", "nobody" });
		// Five mappings: trim, a value list with default Other, a date reformat and two cached
		// lookups on owner_name. The second lookup joins both result columns (concat), so i8owner1
		// gives i8os1 followed by 1100000800000001, which its result map turns into first.
		String tf = file("tx_tf.properties", "oldname=i8_old\nnewname=i8_new\npropcount=5\n"
				+ "prop.0.oldname=object_name\nprop.0.newname=object_name\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.TrimMapper\n"
				+ "prop.1.oldname=subject\nprop.1.newname=i8_category\nprop.1.mode=single\n"
				+ "prop.1.mapperclass=com.weldero.monorail.tools.transform.ValueListMapper\n"
				+ "prop.1.valuecount=1\nprop.1.value.0.oldvalue=A\nprop.1.value.0.newvalue=Alpha\nprop.1.value.default=Other\n"
				+ "prop.2.oldname=r_creation_date\nprop.2.newname=r_creation_date\nprop.2.mode=single\n"
				+ "prop.2.mapperclass=com.weldero.monorail.tools.transform.DateReformatMapper\n"
				+ "prop.2.inputformat=yyyy/MM/dd HH:mm:ss\nprop.2.outputformat=yyyy-MM-dd\n"
				+ "prop.3.oldname=owner_name\nprop.3.newname=owner_name\nprop.3.mode=single\n"
				+ "prop.3.mapperclass=com.weldero.monorail.tools.transform.MultiDBLookupWithCacheMapper\n"
				+ "prop.3.connectionInfo=pg\nprop.3.sql=SELECT user_os_name FROM dm_user_s WHERE user_name = ?\n"
				+ "prop.3.targetlist=i8_os\nprop.3.defaultValuelist=none\n"
				+ "prop.4.oldname=owner_name\nprop.4.newname=owner_name\nprop.4.mode=single\n"
				+ "prop.4.mapperclass=com.weldero.monorail.tools.transform.MultiDBLookupWithCacheMapper\n"
				+ "prop.4.connectionInfo=pg\nprop.4.sql=SELECT user_os_name, r_object_id FROM dm_user_s WHERE user_name = ?\n"
				+ "prop.4.targetlist=i8_os_kind\nprop.4.resultmapmode=concat\nprop.4.resultmap.0.valuecount=1\n"
				+ "prop.4.resultmap.0.value.0.oldvalue=i8os11100000800000001\nprop.4.resultmap.0.value.0.newvalue=first\n"
				+ "prop.4.resultmap.0.value.default=other\n" + PG);

		TransformEx.main(args("i8_tx_tf", "-tf", tf));

		DBObject one = one(db, "i8_new_sp", "0900000810000001");
		assertEquals("i8_new", one.get("r_object_type"));
		assertEquals("one", one.get("object_name"));
		assertEquals("Alpha", one.get("i8_category"));
		// subject was mapped to i8_category, so it is expected to be gone from the new row.
		assertNull(one.get("subject"));
		// 2024/01/15 10:20:30 read with yyyy/MM/dd HH:mm:ss comes out as 2024-01-15 with
		// yyyy-MM-dd.
		assertEquals("2024-01-15", one.get("r_creation_date"));
		assertEquals("i8os1", one.get("i8_os"));
		assertEquals("first", one.get("i8_os_kind"));
		DBObject two = one(db, "i8_new_sp", "0900000810000002");
		assertEquals("Other", two.get("i8_category"));
		// nobody has no dm_user_s row, so the first lookup falls back to defaultValuelist none and
		// the concat lookup to its result map default other.
		assertEquals("none", two.get("i8_os"));
		assertEquals("other", two.get("i8_os_kind"));
		// Row one's two keyword rows move to the new type's _rp collection, while both .ORIG
		// collections keep the two seeded rows of each kind.
		assertEquals(2, all(db, "i8_new_rp").size());
		assertEquals(2, all(db, "i8_old_sp.ORIG").size());
		assertEquals(2, all(db, "i8_old_rp.ORIG").size());
		// The load entry's type follows the rename.
		assertEquals("i8_new", loadType(db, "0900000810000002"));
	}

	@Test
	void scriptTransformsSingleAndRepeatingRowsInPlace() throws Exception {
		DB db = seed("i8_tx_sf", "i8_sdoc",
				new String[] { "0900000810000011", "object_name", "one", "rp:keywords", "k1", "rp:keywords", "k2" });
		// transform is called for _sp rows and for _rp rows; bRepeating arrives as text, hence the
		// comparison with the string 'true'.
		String sf = file("tx_sf.js", "function getOldTypeName() { return 'i8_sdoc'; }\n"
				+ "function getNewTypeName() { return 'i8_sdoc'; }\n"
				+ "function transform(bRepeating) {\n"
				+ "  if (bRepeating == 'true') dbo.put('keywords', dbo.get('keywords').toUpperCase());\n"
				+ "  else dbo.put('title', 'T:' + dbo.get('object_name'));\n}\n");

		TransformEx.main(args("i8_tx_sf", "-sf", sf));

		assertEquals("T:one", one(db, "i8_sdoc_sp", "0900000810000011").get("title"));
		// Keyword rows are upper-cased in place; the first one read back is expected to be K1.
		assertEquals("K1", all(db, "i8_sdoc_rp").get(0).get("keywords"));
		assertEquals("one", one(db, "i8_sdoc_sp.ORIG", "0900000810000011").get("object_name"));
		// The .ORIG copy is expected to hold the row as seeded: the original name and no title.
		assertNull(one(db, "i8_sdoc_sp.ORIG", "0900000810000011").get("title"));
		assertEquals(2, all(db, "i8_sdoc_rp.ORIG").size());
	}

	/** Threads with several target types: each row's type is read after its batch ran. */
	@Test
	void pooledRowsGoToTheTargetTypeTheirTransformChose() throws Exception {
		// Subject A rows go to i8_ma and B rows to i8_mb; the last row has no keyword row, so
		// i8_mb gets two _sp rows but only one _rp row.
		DB db = seed("i8_tx_mt", "i8_mold",
				new String[] { "0900000810000021", "subject", "A", "rp:keywords", "k1" },
				new String[] { "0900000810000022", "subject", "B", "rp:keywords", "k2" },
				new String[] { "0900000810000023", "subject", "B" });
		// newname lists both target types, and the value list writes the chosen type into
		// r_object_type.
		String tf = file("tx_mt.properties", "oldname=i8_mold\nnewname=i8_ma,i8_mb\npropcount=1\n"
				+ "prop.0.oldname=subject\nprop.0.newname=r_object_type\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.ValueListMapper\nprop.0.valuecount=2\n"
				+ "prop.0.value.0.oldvalue=A\nprop.0.value.0.newvalue=i8_ma\n"
				+ "prop.0.value.1.oldvalue=B\nprop.0.value.1.newvalue=i8_mb\n");

		// -tc 2 with -bs 1 puts each row in its own batch, spread over two threads.
		TransformEx.main(args("i8_tx_mt", "-tf", tf, "-tc", "2", "-bs", "1"));

		assertEquals(1, all(db, "i8_ma_sp").size());
		assertEquals(2, all(db, "i8_mb_sp").size());
		// Each keyword row follows its _sp row to the type its subject chose.
		assertEquals("k1", all(db, "i8_ma_rp").get(0).get("keywords"));
		assertEquals("k2", all(db, "i8_mb_rp").get(0).get("keywords"));
		assertEquals("i8_ma", loadType(db, "0900000810000021"));
		assertEquals("i8_mb", loadType(db, "0900000810000023"));
	}

	/** Lookup parameters named with spaces, and custom ACLs taken from the parent folder's row. */
	@Test
	void databaseMappersUseTheRightRows() throws Exception {
		// The folder's rows are deleted and inserted again so each run starts from the same ACL
		// name and domain.
		sql("DELETE FROM dm_sysobject_s WHERE r_object_id = '0b00000810000031'");
		sql("DELETE FROM dm_folder_s WHERE r_object_id = '0b00000810000031'");
		// acl_name and acl_domain on the folder's dm_sysobject_s row are what the ACL mapper is
		// expected to copy.
		sql("INSERT INTO dm_sysobject_s (r_object_id, object_name, acl_name, acl_domain) VALUES (?, ?, ?, ?)",
				"0b00000810000031", "i8 folder", "i8_folder_acl", "i8dom");
		sql("INSERT INTO dm_folder_s (r_object_id) VALUES ('0b00000810000031')");
		// Row one has a dm_ ACL name and an i_folder_id row pointing at the folder; row two has a
		// plain ACL name and no folder row.
		DB db = seed("i8_tx_db", "i8_acl",
				new String[] { "0900000810000031", "owner_name", "i8owner1", "acl_name", "dm_4500000810000031",
						"rp:i_folder_id", "0b00000810000031" },
				new String[] { "0900000810000032", "owner_name", "i8owner2", "acl_name", "i8_plain" });
		// paramlist has a space after its comma; values bind in list order, so r_object_type fills
		// the first ? and owner_name the second, giving i8_acl:i8os1.
		String tf = file("tx_db.properties", "oldname=i8_acl\nnewname=i8_acl\npropcount=2\n"
				+ "prop.0.oldname=owner_name\nprop.0.newname=owner_name\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.MultiDBLookupWithCacheMapper\n"
				+ "prop.0.connectionInfo=pg\nprop.0.paramlist=r_object_type, owner_name\n"
				+ "prop.0.sql=SELECT ? || ':' || user_os_name FROM dm_user_s WHERE user_name = ?\n"
				+ "prop.0.targetlist=i8_os\nprop.0.defaultValuelist=none\n"
				+ "prop.1.oldname=acl_name\nprop.1.newname=acl_name\nprop.1.mode=single\n"
				+ "prop.1.mapperclass=com.weldero.monorail.tools.transform.RemoveCustomACLMapper\n"
				+ "prop.1.connectionInfo=pg\nprop.1.defaultACL=i8_default\n" + PG);

		TransformEx.main(args("i8_tx_db", "-tf", tf));

		DBObject one = one(db, "i8_acl_sp", "0900000810000031");
		assertEquals("i8_acl:i8os1", one.get("i8_os"));
		assertEquals("i8_folder_acl", one.get("acl_name"));
		// The domain is taken from the folder's row along with the name.
		assertEquals("i8dom", one.get("acl_domain"));
		DBObject two = one(db, "i8_acl_sp", "0900000810000032");
		assertEquals("i8_acl:i8os2", two.get("i8_os"));
		// A plain ACL name is expected to stay as it was.
		assertEquals("i8_plain", two.get("acl_name"));
	}

	/** A cabinet rename leaves a sibling cabinet whose name starts alike, and a row without an ACL passes. */
	@Test
	void pathAndAclMappersLeaveOtherRowsAlone() throws Exception {
		// /i8cab2/f2 shares the prefix i8cab but lies in another cabinet; row one has no acl_name
		// for the ACL mapper.
		DB db = seed("i8_tx_cab", "i8_cab",
				new String[] { "0900000810000051", "i8_path", "/i8cab/f1" },
				new String[] { "0900000810000052", "i8_path", "/i8cab2/f2", "acl_name", "i8_plain" });
		String tf = file("tx_cab.properties", "oldname=i8_cab\nnewname=i8_cab\npropcount=2\n"
				+ "prop.0.oldname=i8_path\nprop.0.newname=i8_path\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.CabinetRenameFolderPathMapper\n"
				+ "prop.0.cabinet.oldvalue=i8cab\nprop.0.cabinet.newvalue=i8new\n"
				+ "prop.1.oldname=acl_name\nprop.1.newname=acl_name\nprop.1.mode=single\n"
				+ "prop.1.mapperclass=com.weldero.monorail.tools.transform.RemoveCustomACLMapper\n"
				+ "prop.1.connectionInfo=pg\nprop.1.defaultACL=i8_default\n" + PG);

		TransformEx.main(args("i8_tx_cab", "-tf", tf));

		// Only a whole first segment i8cab is renamed, so /i8cab2/f2 must not turn into
		// /i8new2/f2.
		assertEquals("/i8new/f1", one(db, "i8_cab_sp", "0900000810000051").get("i8_path"));
		assertEquals("/i8cab2/f2", one(db, "i8_cab_sp", "0900000810000052").get("i8_path"));
	}

	/** A mapper class that does not exist is reported as such, not as a NullPointerException. */
	@Test
	void missingMapperClassIsReported() throws Exception {
		// Without this, the status object left by an earlier test in the same JVM would still be
		// in place.
		resetStatus();
		seed("i8_tx_bad", "i8_bad", new String[] { "0900000810000041", "object_name", "one" });
		String tf = file("tx_bad.properties", "oldname=i8_bad\nnewname=i8_bad\npropcount=1\n"
				+ "prop.0.oldname=object_name\nprop.0.newname=object_name\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.NoSuchMapper\n");

		// The error is looked for in what main writes to System.err.
		String err = capture(true, () -> TransformEx.main(args("i8_tx_bad", "-tf", tf)));

		assertTrue(err.contains("ValueMapperException: Could not initialize properties file"), err);
	}

	/** A cabinet or folder that does not exist fails the mapper's init instead of moving every object to none. */
	@ParameterizedTest
	@CsvSource({ "MoveToCabinetMapper, i_cabinet_id, cabinetname", "MoveToFolderMapper, i_folder_id, foldername" })
	void moveToAMissingCabinetOrFolderIsReported(String mapper, String property, String nameKey) throws Exception {
		// Same reset as above, for each parameter set.
		resetStatus();
		seed("i8_tx_mc", "i8_mc", new String[] { "0900000810000061", "object_name", "one" });
		// The name key differs per mapper (cabinetname or foldername) and names a path that no
		// cabinet or folder has.
		String tf = file("tx_mc.properties", "oldname=i8_mc\nnewname=i8_mc\npropcount=1\n"
				+ "prop.0.oldname=" + property + "\nprop.0.newname=" + property + "\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform." + mapper + "\n"
				+ "prop.0.connectionInfo=pg\nprop.0." + nameKey + "=/i8 no such place\n" + PG);

		String err = capture(true, () -> TransformEx.main(args("i8_tx_mc", "-tf", tf)));

		assertTrue(err.contains("ValueMapperException: Could not initialize properties file"), err);
	}
}
