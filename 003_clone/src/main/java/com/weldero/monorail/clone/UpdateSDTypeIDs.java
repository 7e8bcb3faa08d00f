/*
 * Reads settings through Cloner.parseParameters, opens source and target connections, and calls
 * fixSDTypeIDs on them, with dry runs bracketed by opening and closing banners.
 */
package com.weldero.monorail.clone;

import java.sql.Connection;

public class UpdateSDTypeIDs {
	/**
	 * Fix SD Type IDs.
	 * @param args
	 */
	public static void main(String[] args) throws Exception
	{
		Cloner cloner = new Cloner();
		cloner.parseParameters(args);
		cloner.lgr.info("Updating SD i_sharing_type ID values...");
		if (cloner.isDryRun())
			cloner.printDryRunBanner(true);
		Connection src = cloner.connect(cloner.getSourceJdbcDriver(),cloner.getSourceJdbcConnection(),cloner.getSourceJdbcUsername(),cloner.getSourceJdbcPassword());
		Connection trg = cloner.connect(cloner.getTargetJdbcDriver(),cloner.getTargetJdbcConnection(),cloner.getTargetJdbcUsername(),cloner.getTargetJdbcPassword());
		cloner.getTargetPrefix();
		String sourcePrefix=cloner.getSourcePrefix();
		// For a PostgreSQL source, a non-empty prefix is quoted and given a trailing dot (abc
		// becomes "abc".) before it is stored back.
		if (cloner.isSourcePostgre() && !sourcePrefix.equalsIgnoreCase(""))
			sourcePrefix="\""+cloner.getSourcePrefix()+"\".";
		cloner.setSourcePrefix(sourcePrefix);
		cloner.fixSDTypeIDs(src, trg);
		if (cloner.isDryRun())
			cloner.printDryRunBanner(false);
	}
}
