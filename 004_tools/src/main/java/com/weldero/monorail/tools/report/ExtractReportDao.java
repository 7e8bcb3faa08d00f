/*
 * Holds extract report data as plain mutable fields: creation time, extract database name, two
 * totals, and two per-type lists, ExtDocTypeDto entries for the collection side and DocTypeDto
 * entries for the load side.
 */
package com.weldero.monorail.tools.report;

import java.util.Date;
import java.util.List;

public class ExtractReportDao {
	private Date createdOn;
	private String extractDB;
	private long collTotal;
	private long loadTotal;
	private List<ExtDocTypeDto> collectionTypes;
	private List<DocTypeDto> loadTypes;

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date date) {
		// Stores the caller's Date object itself, so later changes to that object show in this
		// report.
		this.createdOn = date;
	}

	public String getExtractDB() {
		return extractDB;
	}

	public void setExtractDB(String extractDB) {
		this.extractDB = extractDB;
	}

	public List<DocTypeDto> getLoadTypes() {
		return loadTypes;
	}

	public void setLoadTypes(List<DocTypeDto> loadTypes) {
		this.loadTypes = loadTypes;
	}

	public long getCollTotal() {
		return collTotal;
	}

	public void setCollTotal(long collTotal) {
		this.collTotal = collTotal;
	}

	public long getLoadTotal() {
		return loadTotal;
	}

	public void setLoadTotal(long loadTotal) {
		this.loadTotal = loadTotal;
	}

	public List<ExtDocTypeDto> getCollectionTypes() {
		return collectionTypes;
	}

	public void setCollectionTypes(List<ExtDocTypeDto> collectionTypes) {
		this.collectionTypes = collectionTypes;
	}
}
