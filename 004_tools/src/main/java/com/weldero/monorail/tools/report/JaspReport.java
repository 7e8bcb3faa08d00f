/*
 * Turns a JRXML template found on the classpath into a filled JasperPrint. getReportStream opens
 * the resource, compileReport compiles it and closes the stream, and each generate overload fills
 * the result with the given parameters, one also drawing rows from a data source.
 */
package com.weldero.monorail.tools.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class JaspReport {

	/**
	 * Resolves the name through the class loader, so it is read from the classpath root; a missing
	 * resource yields null rather than an exception.
	 */
	private InputStream getReportStream(String jrxmlName) {
		InputStream in = null;
		try {
			in = getClass().getClassLoader().getResourceAsStream(jrxmlName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return in;
	}

	private JasperReport compileReport(String jrxmlName) throws JRException {
		InputStream in = getReportStream(jrxmlName);
		try {
			return JasperCompileManager.compileReport(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public JasperPrint generate(String jrxmlName, Map parameters)
			throws JRException {
		JasperPrint jasperPrint = null;
		// compile report
		JasperReport jasperReport = compileReport(jrxmlName);
		// create report
		jasperPrint = JasperFillManager.fillReport(jasperReport, parameters);

		return jasperPrint;
	}

	public JasperPrint generate(String jrxmlName, Map parameters,
			JRDataSource dataSource) throws JRException {
		JasperPrint jasperPrint = null;
		// compile report
		JasperReport jasperReport = compileReport(jrxmlName);
		// create report
		jasperPrint = JasperFillManager.fillReport(jasperReport, parameters,
				dataSource);

		return jasperPrint;
	}

	private void createPDF(JasperPrint jasperPrint, String absolutePath)
			throws JRException {

		// export to .pdf file
		JasperExportManager.exportReportToPdfFile(jasperPrint, absolutePath);
	}
}
