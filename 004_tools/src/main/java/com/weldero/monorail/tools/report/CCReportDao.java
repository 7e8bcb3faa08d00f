/*
 * Bean for one row of the consistency PDF report: the extract database name, the creation time,
 * and the numeric and data check results. ConsistencyChecker fills one of these and passes it in a
 * list to the Jasper bean data source.
 */
package com.weldero.monorail.tools.report;

import java.util.Date;

public class CCReportDao {

	private String extractDB;
	private Date createdOn;
	private NumCCReport numCCReport;
	private DataCCReport dataCCReport;
	
	public String getExtractDB() {
		return extractDB;
	}
	public void setExtractDB(String extractDB) {
		this.extractDB = extractDB;
	}
	public Date getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	public NumCCReport getNumCCReport() {
		return numCCReport;
	}
	public void setNumCCReport(NumCCReport numCCReport) {
		this.numCCReport = numCCReport;
	}
	public DataCCReport getDataCCReport() {
		return dataCCReport;
	}
	public void setDataCCReport(DataCCReport dataCCReport) {
		this.dataCCReport = dataCCReport;
	}

}
