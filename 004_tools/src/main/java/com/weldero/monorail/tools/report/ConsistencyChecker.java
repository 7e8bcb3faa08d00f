/*
 * Runs the numeric and data consistency checks for a MongoDB extract database against a relational
 * target and writes a PDF report of both. checkConsistency starts NumConsistencyChecker on a
 * one-thread pool and runs DataConsistencyCheckerEx on the calling thread at the same time. It
 * then waits for the pool to finish and calls generateCcReport. generateCcReport reads the reports
 * held in the ncc and dcc fields, so it depends on checkConsistency having built both first.
 */
package com.weldero.monorail.tools.report;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.weldero.monorail.tools.Report;
import com.weldero.monorail.tools.report.DataCCReport.DocTypeError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsistencyChecker {	

	MongoClient m;
	MongoDatabase extractorDB;
	BasicDBObject mJobDb;
	BasicDBObject mSrcDb;
	BasicDBObject mTarDb;
	/**
	 * ncc and dcc stay null until checkConsistency sets them; generateCcReport reads both.
	 */
	NumConsistencyChecker ncc=null;
	DataConsistencyCheckerEx dcc=null;
	/**
	 * The mode chooses the report template and prefixes the output file name.
	 */
	ReportModes mode;
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ConsistencyChecker.class);
	
	public ConsistencyChecker(MongoDatabase extractorDb,ReportModes mode){
		this.extractorDB = extractorDb;
		this.mode=mode;
	}

	/**
	 * The result is true only when both the numeric and the data check pass. threadCount is handed
	 * to DataConsistencyCheckerEx.
	 */
	public boolean checkConsistency(Integer rcc, String whereClause,String connection, String url, String user, String password,boolean isExtract, List<String> excludeTypeList, List<String> otherTypeList, String schema, int threadCount ) throws Exception {
	
		// statusNC turns false when the numeric task returns anything other than "true"; statusDC
		// is set by the data check.
		boolean statusNC=true,statusDC=false;
		
		ThreadPoolExecutor threadPool=(ThreadPoolExecutor)Executors.newFixedThreadPool(1);
		
		Future<String> future = null;
		List<Future<String>> futLst = new ArrayList<Future<String>>();
		
		try{
			ncc=new NumConsistencyChecker(connection, url, user, password, isExtract, schema, extractorDB, whereClause, excludeTypeList);
			future=threadPool.submit(ncc);
			futLst.add(future);
			
			dcc=new DataConsistencyCheckerEx(connection,url,user,password,isExtract,whereClause, schema, threadCount);
			
		}catch(Exception e){
			e.printStackTrace();
			threadPool.shutdown();
			throw e;
		}
		
		// The data consistency check runs on the calling thread; only the numeric check runs in the pool
		ThreadPoolExecutor _threadPoolExe=threadPool;
		// shutdown accepts no new tasks but lets the submitted one finish, which awaitTermination
		// below relies on.
		threadPool.shutdown();
		
		long start = System.currentTimeMillis();
		statusDC = dcc.checkDataConsistency(rcc, extractorDB, excludeTypeList);
		long end = System.currentTimeMillis();
		System.out.println("Data Consistency check time taken: " + (end-start) + "ms");
		
		
		
		// Blocks until the numeric check ends, logging each 60-second wait.
		while (!_threadPoolExe.awaitTermination(60, TimeUnit.SECONDS))
			 LOGGER.error("Numeric consistency still running. Waiting for numeric consistency check completion");
	
		
		for(int i=0;i<futLst.size();i++){
			Future<String> futObj = futLst.get(i);
			// get rethrows a failure of the numeric task as an ExecutionException; a returned
			// value is compared case-insensitively with "true".
			if(!futObj.get().equalsIgnoreCase("true")){
				statusNC=false;
				
				break;
			}
		}
		
		// The report is written before pass or fail is decided, so failed runs also get a report,
		// with jid 0.
		generateCcReport(0);
		
		if(!statusDC || !statusNC){
			LOGGER.error("Data consistency check failed");
			return false;
		}else{
			LOGGER.info("Data consistency check passed");
		}
		
		return true;
	}

/**
 * Generates the consistency check PDF report for the given job id.
 * 
 * @param jid
 * @throws JRException
 */
	public void generateCcReport(Integer jid) throws JRException {
		LOGGER.info("Starting generation of "+mode.toString()+" Consistency report");
		
		HashMap<String, Object> entityCount = new HashMap<String, Object>();
		entityCount.put("jid", jid);
		String jrxmlFile = null;
		if(mode == ReportModes.EXTRACT){
			jrxmlFile = "reports/reports/ExtractConsistencyCheck.jrxml";
		}else if(mode == ReportModes.INGEST){
			jrxmlFile = "reports/reports/ExtractConsistencyCheck.jrxml";
		}
		
		List<CCReportDao> repList = new ArrayList<CCReportDao>();
		
		CCReportDao rep = new CCReportDao();
		// A single CCReportDao is built, so the report has one data row.
		rep.setNumCCReport(ncc.getnRep());
		rep.setDataCCReport(dcc.getdRep());
		repList.add(rep);
		
		Date now = new Date();
		rep.setCreatedOn(now);

		rep.setExtractDB(extractorDB.getName());
		LOGGER.info("Error List:\n");
		// errTypes can be null, so the loop is guarded.
		if(null != dcc.getdRep().getErrTypes())
		for(DocTypeError error : dcc.getdRep().getErrTypes()){
			LOGGER.info("Type: " + error.getTypeName() + ", Error Count: " + error.getErrorCount());
		}
		

		JRBeanCollectionDataSource beanCollectionDataSource = new JRBeanCollectionDataSource(repList, true);
		
		JaspReport jasperRep = new JaspReport();
		JasperPrint jasperPrint = jasperRep.generate(jrxmlFile, entityCount, beanCollectionDataSource);

		// The relative file name places the PDF in the working directory, prefixed with the mode
		// name, e.g. EXTRACTCCheck_.
		String ccFileName = mode.name()+"CCheck_" + Report.fileFormatter.format(now) + ".pdf";

		JasperExportManager.exportReportToPdfFile(jasperPrint, ccFileName);
		
		LOGGER.info(mode.name()+" Consistency report generated successfully:" + ccFileName);
	}
}
