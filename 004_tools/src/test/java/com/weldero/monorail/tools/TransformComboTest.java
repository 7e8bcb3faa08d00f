/*
 * Exercises TransformCombo.main on Mongo databases filled by TransformTestSupport.seed. The tests
 * use a script file, a properties transform file, Java transform classes and a defaults properties
 * file. The nested JavaTypeTransform subclasses are passed by class name with -jt. First renames
 * i8_jold to i8_jnew and records its factory's database name; the other classes inherit its init
 * and keep their type names. run clears the status before each run, so status() reads the last
 * step of the entry whose batchName is the test's database name. Each test uses its own database
 * name.
 */
package com.weldero.monorail.tools;

import static com.weldero.monorail.tools.TransformTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.tools.transform.JavaTypeTransform;
import com.weldero.monorail.tools.transform.TransformException;
import com.weldero.monorail.tools.transform.ValueMapperException;

import java.util.List;

import org.junit.jupiter.api.Test;

class TransformComboTest {

	/** Renames i8_jold to i8_jnew and notes the factory's database. */
	public static class First extends JavaTypeTransform {
		public String getOldTypeName() { return "i8_jold"; }
		public String getNewTypeName() { return "i8_jnew"; }
		public boolean hasNameChange() { return true; }
		public boolean hasMultipleTargets() { return false; }
		/**
		 * Set in init and read by applyComboTransform, so the subclasses record the database of
		 * the factory they were given.
		 */
		EMAFactory factory;
		public void init(EMAFactory f, String javaParam) {
			super.init(f, javaParam);
			factory = f;
		}
		public boolean applyComboTransform() {
			setString("i8_factory_db", factory.getDB().getName());
			return true;
		}
	}

	/** Transforms i8_jother in place. */
	public static class Second extends First {
		public String getOldTypeName() { return "i8_jother"; }
		public String getNewTypeName() { return "i8_jother"; }
		public boolean hasNameChange() { return false; }
	}

	/** Adjusts dates and keeps the first keyword, in place on i8_dold. */
	public static class Dates extends First {
		public String getOldTypeName() { return "i8_dold"; }
		public String getNewTypeName() { return "i8_dold"; }
		public boolean hasNameChange() { return false; }
		public boolean applyComboTransform() {
			// Two hours added to 2024/01/31 23:00:00 cross midnight and the month end, so due_text
			// must read 2024/02/01 01:00:00.
			adjustDate("due", 2);
			setString("due_text", getString("due"));
			// A non-date value ("soon") stays unchanged, and the missing field "absent" must not
			// be created.
			adjustDate("bad", 2);
			adjustDate("absent", 2);
			// With keywords k1 and k2, first_keyword must end up as k1.
			repeatingToSingle("keywords", "first_keyword", false, ",");
			return true;
		}
	}

	/** Looks up a label by a code given directly, not by the object's own code. */
	public static class Lookup extends First {
		public String getOldTypeName() { return "i8_lold"; }
		public String getNewTypeName() { return "i8_lold"; }
		public boolean hasNameChange() { return false; }
		/**
		 * Overrides applyTypeTransform and maps with the literal "B". The test expects Beta even
		 * though the object's i8_code is A.
		 */
		public boolean applyTypeTransform(DB db, DBObject dbo, RepeatingAttributeSet rptg, boolean bRepeating) throws TransformException {
			try {
				initMongoLookupWithCacheMapper("127.0.0.1", "27017", null, null, "i8_cb_lk", "i8_codes", "code", "i8_code", "label",
						"i8_label", "none").map(db, dbo, "B");
			} catch (ValueMapperException e) {
				// The mapper's exception is turned into the TransformException this method
				// declares.
				throw new TransformException(e.getMessage());
			}
			return true;
		}
	}

	private static String[] status(String dbName) {
		DBObject doc = MONGO.getDB("EMAUI").getCollection("status_details").findOne(new BasicDBObject("batchName", dbName));
		List<?> steps = (List<?>) doc.get("steps");
		// Only the last step of the batch is read, which run() leaves as this run's final step.
		DBObject last = (DBObject) steps.get(steps.size() - 1);
		return new String[] { (String) last.get("stepStatus"), String.valueOf(last.get("moreInfo")) };
	}

	private static void run(String dbName, String... more) throws Exception {
		resetStatus();
		// Removing the batch's old entry keeps a previous run's steps out of status().
		MONGO.getDB("EMAUI").getCollection("status_details").remove(new BasicDBObject("batchName", dbName));
		TransformCombo.main(args(dbName, more));
	}

	@Test
	void scriptTransformsEachObjectWithItsRepeatingValues() throws Exception {
		// Entries prefixed rp: become repeating values; the others are single attributes.
		DB db = seed("i8_cb_sf", "i8_cold",
				new String[] { "0900000810000051", "object_name", "one", "rp:keywords", "k1", "rp:keywords", "k2" });
		String sf = file("cb_sf.js", "function getOldTypeName() { return 'i8_cold'; }\n"
				+ "function getNewTypeName() { return 'i8_cnew'; }\n"
				+ "function transformCombo() {\n  dbo.put('title', 'T:' + dbo.get('object_name'));\n"
				+ "  rptg.put('keywords', 'added');\n}\n");

		run("i8_cb_sf", "-sf", sf);

		assertEquals("T:one", one(db, "i8_cnew_sp", "0900000810000051").get("title"));
		List<DBObject> rp = all(db, "i8_cnew_rp");
		assertEquals(3, rp.size());
		assertEquals("added", rp.get(2).get("keywords"));
		// The added keyword follows k1 and k2 as the third repeating value, with i_position -3.
		assertEquals("-3", rp.get(2).get("i_position"));
		// The source collections are kept under .ORIG names, one single row and two repeating
		// rows.
		assertEquals(1, all(db, "i8_cold_sp.ORIG").size());
		assertEquals(2, all(db, "i8_cold_rp.ORIG").size());
		assertEquals("i8_cnew", loadType(db, "0900000810000051"));
		assertEquals("complete", status("i8_cb_sf")[0]);
	}

	@Test
	void transformFileRunsInComboBatches() throws Exception {
		DB db = seed("i8_cb_tf", "i8_told",
				new String[] { "0900000810000061", "object_name", " one ", "rp:keywords", "k1" });
		String tf = file("cb_tf.properties", "oldname=i8_told\nnewname=i8_tnew\npropcount=1\n"
				+ "prop.0.oldname=object_name\nprop.0.newname=object_name\nprop.0.mode=single\n"
				+ "prop.0.mapperclass=com.weldero.monorail.tools.transform.TrimMapper\n");

		run("i8_cb_tf", "-tf", tf, "-tc", "2", "-bs", "1");

		// TrimMapper turns " one " into "one", and the repeating keyword is carried to the new
		// type unchanged.
		assertEquals("one", one(db, "i8_tnew_sp", "0900000810000061").get("object_name"));
		assertEquals("k1", one(db, "i8_tnew_rp", "0900000810000061").get("keywords"));
		assertEquals("complete", status("i8_cb_tf")[0]);
	}

	@Test
	void javaTransformClassesGetTheFactoryOneAfterTheOther() throws Exception {
		DB db = seed("i8_cb_jt", "i8_jold", new String[] { "0900000810000071", "object_name", "one" });
		db.getCollection("i8_jother_sp").insert(new BasicDBObject("r_object_id", "0900000810000072")
				.append("r_object_type", "i8_jother"));

		// A comma-separated list: both classes run, and each records the same database name.
		run("i8_cb_jt", "-jt", First.class.getName() + "," + Second.class.getName());

		assertEquals("i8_cb_jt", one(db, "i8_jnew_sp", "0900000810000071").get("i8_factory_db"));
		assertEquals("i8_cb_jt", one(db, "i8_jother_sp", "0900000810000072").get("i8_factory_db"));
		assertEquals("complete", status("i8_cb_jt")[0]);
	}

	@Test
	void javaTransformDateAndRepeatingHelpers() throws Exception {
		DB db = seed("i8_cb_dt", "i8_dold", new String[] { "0900000810000091", "due", "2024/01/31 23:00:00", "bad", "soon",
				"rp:keywords", "k1", "rp:keywords", "k2" });

		run("i8_cb_dt", "-jt", Dates.class.getName());

		DBObject sp = one(db, "i8_dold_sp", "0900000810000091");
		assertEquals("2024/02/01 01:00:00", sp.get("due_text"));
		assertEquals("soon", sp.get("bad"));
		assertEquals(false, sp.containsField("absent"));
		assertEquals("k1", sp.get("first_keyword"));
	}

	@Test
	void mongoLookupQueriesTheValuesGivenDirectly() throws Exception {
		DB db = seed("i8_cb_lk", "i8_lold", new String[] { "0900000810000095", "i8_code", "A" });
		db.getCollection("i8_codes").insert(new BasicDBObject("code", "A").append("label", "Alpha"), new BasicDBObject("code", "B").append("label", "Beta"));

		run("i8_cb_lk", "-jt", Lookup.class.getName());

		assertEquals("Beta", one(db, "i8_lold_sp", "0900000810000095").get("i8_label"));
	}

	@Test
	void clearTargetsFromThePropertiesFileDropsEarlierOutput() throws Exception {
		DB db = seed("i8_cb_ct", "i8_cold", new String[] { "0900000810000081", "object_name", "one" });
		String sf = file("cb_ct.js", "function getOldTypeName() { return 'i8_cold'; }\n"
				+ "function getNewTypeName() { return 'i8_cnew'; }\nfunction transformCombo() { }\n");
		String props = file("cb_ct.properties", "script-files=" + sf + "\nclear-targets=true\n");

		// The first run creates i8_cnew output. The second gets the script and clear-targets=true
		// only from the defaults file named by OPT_DEFAULTS.
		run("i8_cb_ct", "-sf", sf);
		System.setProperty(TransformCombo.OPT_DEFAULTS, props);
		try {
			run("i8_cb_ct");
		} finally {
			System.clearProperty(TransformCombo.OPT_DEFAULTS);
		}

		// One document after two runs shows that the earlier output was dropped rather than added
		// to.
		assertEquals(1, all(db, "i8_cnew_sp").size());
	}
}
