/*
 * Names the three report modes and maps a mode name to one of them, ignoring case.
 */
package com.weldero.monorail.tools.report;

public enum ReportModes {
	EXTRACT, TRANSFORM, INGEST;

	/**
	 * A null or unknown name gives null; "Ingest" gives INGEST.
	 */
	public static ReportModes getModeForString(String modeName) {
		if (modeName != null) {
			if (ReportModes.EXTRACT.toString().equals(modeName.toUpperCase())) {
				return ReportModes.EXTRACT;
			} else if (ReportModes.TRANSFORM.toString().equals(modeName.toUpperCase())) {
				return ReportModes.TRANSFORM;
			} else if (ReportModes.INGEST.toString().equals(modeName.toUpperCase())) {
				return ReportModes.INGEST;
			}
		}
		return null;
	}
}
