/*
 * Manual driver that loads overrides for type odtype from a fixed properties file. It prints the
 * results for three properties, each given a long value, a short value and null. It acts as its
 * own map access, handing out the table map and type map it constructs itself.
 */
package com.weldero.monorail.clone.db.override;

import com.weldero.monorail.clone.utils.IMapAccess;
import com.weldero.monorail.clone.utils.ITypeMap;
import com.weldero.monorail.clone.utils.TableMap;

public class OverrideTester implements IMapAccess {

	/**
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		OverrideTester ot = new OverrideTester();
		ot.run(args);
	}
	
	public void run (String[] args) throws OverrideException {
		// Passing this lets definitions that need mappings read the two maps declared below.
		OverrideSet os = new OverrideSet("odtype", "C:/Softwares/overrides_bckp.properties", this);
		System.out.println("T1=\"" + os.apply("odfield1", "0123456789") + "\"");
		System.out.println("T2=\"" + os.apply("odfield1", "0123") + "\"");
		System.out.println("T3=\"" + os.apply("odfield1", null) + "\"");
		System.out.println("");
		System.out.println("U1=\"" + os.apply("odfield2", "0123456789") + "\"");
		System.out.println("U2=\"" + os.apply("odfield2", "0123") + "\"");
		System.out.println("U3=\"" + os.apply("odfield2", null) + "\"");
		System.out.println("");
		System.out.println("V1=\"" + os.apply("odfield3", "0123456789") + "\"");
		System.out.println("V2=\"" + os.apply("odfield3", "0123") + "\"");
		System.out.println("V3=\"" + os.apply("odfield3", null) + "\"");
	}

	TableMap tableMap = new TableMap();
	ITypeMap itypeMap = new ITypeMap();
	
	@Override
	public TableMap getTableMap() {
		return tableMap;
	}

	@Override
	public ITypeMap getITypeMap() {
		return itypeMap;
	}
}
