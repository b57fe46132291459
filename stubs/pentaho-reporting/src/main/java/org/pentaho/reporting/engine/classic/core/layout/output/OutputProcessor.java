/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.layout.output;

import java.io.IOException;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;

/**
 * Writes the filled page of a report run in its output format.
 */
public interface OutputProcessor {

    void processContent(MasterReport report, String page) throws ReportProcessingException, IOException;
}
