/*
 * Builds a table of test rows as the cross product of several fields' value lists read from
 * properties, and makes those rows iterable. Each Element turns its raw value into a list
 * according to its mode. addElement then walks the fields depth-first, putting one value per field
 * into a shared working DBObject (single values) or RepeatingAttributeSet (repeating values). Each
 * time the last field is set, it stores a ComboObject row.
 */
package com.weldero.monorail.tools.testtools;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.util.PropertyUtility;
import com.weldero.monorail.tools.transform.engine.ComboObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

public class TcTestDataSet implements Iterable<ComboObject> {

	/**
	 * Literal to represent the 'sequence' mode
	 */
	public static final String STR_MODE_SEQUENCE = "sequence";

	/**
	 * Literal to represent the 'random' mode
	 */
	public static final String STR_MODE_RANDOM = "random";

	/**
	 * Literal to represent the 'simple' mode
	 */
	public static final String STR_MODE_SIMPLE = "simple";

	/**
	 * Enumeration to represent the 'sequence' mode
	 */
	public static final int MODE_SEQUENCE = 1;

	/**
	 * Enumeration to represent the 'random' mode
	 */
	public static final int MODE_RANDOM = 2;

	/**
	 * Enumeration to represent the 'simple' mode
	 */
	public static final int MODE_SIMPLE = 3;

	public class Element {
		String name;
		String rawValue;
		int mode;
		int randomCount = -1;
		long randomSeed;
		boolean bIsRepeating = false;

		public Element(Properties p, String prefix) {
			setName(p.getProperty(prefix + ".name"));
			setRawValue(p.getProperty(prefix + ".value"));
			setMode(p.getProperty(prefix + ".mode"));
			// Only a repeating value of TRUE, in any case, marks the field as repeating; otherwise
			// its values go into the DBObject.
			if ("TRUE".equalsIgnoreCase(p.getProperty(prefix + ".repeating"))) {
				bIsRepeating = true;
			}
		}

		public Element(String n, String v, String mStr) {
			setName(n);
			setRawValue(v);
			setMode(mStr);
		}

		public Element(String n, String v, int m) {
			setName(n);
			setRawValue(v);
			setMode(m);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getRawValue() {
			return rawValue;
		}

		public void setRawValue(String rawValue) {
			this.rawValue = rawValue;
		}

		public String getModeAsString() {
			switch (mode) {
			case MODE_SEQUENCE:
				return (STR_MODE_SEQUENCE);
			case MODE_RANDOM:
				return (STR_MODE_RANDOM);
			default:
				return (STR_MODE_SIMPLE);
			}
		}

		/**
		 * A null or unknown mode string falls back to simple. sequence must match exactly, while
		 * random only needs to be the prefix.
		 */
		public void setMode(String modeStr) {
			if (modeStr == null) {
				mode = MODE_SIMPLE;
			} else if (STR_MODE_SEQUENCE.equals(modeStr)) {
				mode = MODE_SEQUENCE;
			} else if (modeStr.startsWith(STR_MODE_RANDOM)) {
				// Format: random,<count>[,<seed>]
				mode = MODE_RANDOM;
				// The search for a second comma starts two characters after random, past the first
				// comma and at least one count digit. For random,5,42 it finds index 8, giving
				// count 5 and seed 42. For random,5 it finds none, so the seed is the current time
				// and the picks differ between runs.
				int ix = modeStr.indexOf(",", STR_MODE_RANDOM.length() + 2);
				if (ix == -1) {
					randomCount = Integer.parseInt(modeStr.substring(STR_MODE_RANDOM.length() + 1));
					randomSeed = System.currentTimeMillis();
				} else {
					randomCount = Integer.parseInt(modeStr.substring(STR_MODE_RANDOM.length() + 1, ix));
					randomSeed = Integer.parseInt(modeStr.substring(ix + 1));
				}
			} else {
				mode = MODE_SIMPLE;
			}
		}

		public void setMode(int m) {
			mode = m;
		}

		public boolean isModeSimple() {
			return (mode == MODE_SIMPLE);
		}

		public boolean isModeSequence() {
			return (mode == MODE_SEQUENCE);
		}

		public boolean isModeRandom() {
			return (mode == MODE_RANDOM);
		}

		public boolean isRepeating() {
			return (bIsRepeating);
		}

		/**
		 * simple returns the raw value alone, and sequence splits it on commas, so a,b,c gives
		 * three values. random draws randomCount values from that split, and repeats are possible.
		 * Each call builds a new Random from the stored seed, so repeated calls return the same
		 * list, which keeps inner fields consistent across outer values.
		 */
		public ArrayList<String> getValues() {
			ArrayList<String> values = new ArrayList<String>();
			if (isModeSimple()) {
				values.add(rawValue);
			} else if (isModeSequence()) {
				for (String v : rawValue.split(",")) {
					values.add(v);
				}
			} else { // Must be the random case
				String[] possibleValues = rawValue.split(",");
				int count = possibleValues.length;
				Random r = new Random(randomSeed);
				for (int i = 0; i < randomCount; i++) {
					values.add(possibleValues[r.nextInt(count)]);
				}
			}
			return (values);
		}
	}

	ArrayList<Element> elems = new ArrayList<Element>();
	ArrayList<ComboObject> dataSet = new ArrayList<ComboObject>();
	int cursor = -1;

	/**
	 * Element i is built from <prefix>.field.<i>.* for each i below <prefix>.fields, and all rows
	 * are computed here.
	 */
	public TcTestDataSet(Properties p, String prefix) {
		int fieldCount = Integer.parseInt(p.getProperty(prefix + ".fields"));
		for (int i = 0; i < fieldCount; i++) {
			elems.add(new Element(p, prefix + ".field." + i));
		}
		generateTestDataSet();
	}

	private void generateTestDataSet() {
		DBObject dbo = new BasicDBObject();
		RepeatingAttributeSet rptg = new RepeatingAttributeSet();
		int index = 0;
		addElement(dbo, rptg, index);
	}

	/**
	 * Sets each value of the field at index, then either records a row at the last field or
	 * recurses into the next one. Example: fields a,b and x,y,z give 6 rows, a-x, a-y, a-z, b-x,
	 * b-y, b-z. A field with no values yields no rows at all.
	 */
	private void addElement(DBObject dbo, RepeatingAttributeSet rptg, int index) {
		Element e = elems.get(index);	// get the element
		for (String v : e.getValues()) {
			if (e.isRepeating()) {
				// The working set is reused for every combination, so the field's list is
				// truncated before the new values are stored. The new values are split on |, so
				// p|q gives p and q.
				rptg.truncateValueList(e.getName());
				rptg.put(e.getName(), v.split("\\|"));
			} else {
				dbo.put(e.getName(), v);
			}
			if ((index + 1) >= elems.size()) {
				copyToArray(dbo, rptg);
			} else {
				addElement(dbo, rptg, index + 1);
			}
		}
	}

	/**
	 * Copies the current keys into new containers, because the working objects are overwritten by
	 * the next combination.
	 */
	private void copyToArray(DBObject dbo, RepeatingAttributeSet rptg) {
		DBObject insertDbo = new BasicDBObject();
		RepeatingAttributeSet insertRptg = new RepeatingAttributeSet();

		for (String k : dbo.keySet()) {
			insertDbo.put(k, dbo.get(k));
		}
		for (String k : rptg.keySet()) {
			insertRptg.put(k, rptg.getValueList(k));
		}
		dataSet.add(new ComboObject(insertDbo, insertRptg));
	}
	
	public static void main(String [] args) throws Exception { 
		Properties p = new Properties();
		PropertyUtility.loadFrom(p, new File(args[0]));
		TcTestDataSet ds = new TcTestDataSet(p, "dataset");
		int row = 0;
		Iterator<ComboObject> itr = ds.iterator();
		while (itr.hasNext()) {
			System.out.println("Row "+row++ +": "+itr.next());
		}
		System.out.println("Row count: "+row);
	}
	
	@Override
	public Iterator<ComboObject> iterator() {
		return dataSet.iterator();
	}


}
