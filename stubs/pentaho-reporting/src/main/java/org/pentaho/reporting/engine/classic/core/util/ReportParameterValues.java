/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.util;

import java.util.LinkedHashMap;

/**
 * Parameter values of a report run, by parameter name.
 */
public class ReportParameterValues extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
