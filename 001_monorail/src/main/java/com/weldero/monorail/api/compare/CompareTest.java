package com.weldero.monorail.api.compare;

import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.EMAFactory;

/**
 * Manual check that builds three documents, prints two comparisons and then reports how those two
 * comparison results differ.
 */
public class CompareTest {
	
	/**
	 * Test for comparing document objects
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		EMAFactory f = new EMAFactory("localhost", 27017, null, "objgen3", "admin", "<password>");
		
		Document d1 = f.newDocument("Doc1");
		
		Document d2 = f.newDocument("Doc1");

		Document d3 = f.newDocument("Doc2");

		// set the version labels.  Odd to have different labels, but OK
		d1.setVersionLabels("1.0,CURRENT,Effective,Most-Recent");
		// d2 and d3 get the same labels and the same authors value, so check only reports
		// differences arising from anything else that differs between them.
		d2.setVersionLabels("1.0,CURRENT,Approved");
		d3.setVersionLabels("1.0,CURRENT,Approved");
		
		// Different attribute names on d1 and d2 make the repeating comparison report one name as
		// Deleted and the other as Added.
		d1.setRepeatingAttribute("idm_authors", "jane b");
		d2.setRepeatingAttribute("authors", "jane c");
		d3.setRepeatingAttribute("authors", "jane c");
		
		
		CompareResult cr=new CompareResult(d1,d2);
		CompareResult cr2=new CompareResult(d1,d3);
		
		System.out.println(cr);
		System.out.println(cr2);
		
		// Check only compares differences based on the mods in the CompareResult object
		System.out.println(cr.check(cr2));
	}
}
