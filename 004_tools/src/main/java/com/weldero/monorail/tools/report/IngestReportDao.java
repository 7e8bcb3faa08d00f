/*
 * Holds the collection half of an extract report: the same creation time, database name,
 * collection total and ExtDocTypeDto list as ExtractReportDao, but no load fields.
 */
package com.weldero.monorail.tools.report;

import java.util.Date;
import java.util.List;

public class IngestReportDao {
	private Date createdOn;
	private String extractDB;
	private long collTotal;
	/**
	 * Starts null; the getter returns the same list reference that was set.
	 */
	private List<ExtDocTypeDto> collectionTypes;

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date date) {
		this.createdOn = date;
	}

	public String getExtractDB() {
		return extractDB;
	}

	public void setExtractDB(String extractDB) {
		this.extractDB = extractDB;
	}

	public long getCollTotal() {
		return collTotal;
	}

	public void setCollTotal(long collTotal) {
		this.collTotal = collTotal;
	}

	public List<ExtDocTypeDto> getCollectionTypes() {
		return collectionTypes;
	}

	public void setCollectionTypes(List<ExtDocTypeDto> collectionTypes) {
		this.collectionTypes = collectionTypes;
	}
}
