/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.table.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

/**
 * Processes a report into one flowing document (no pages).
 */
public class StreamReportProcessor extends AbstractReportProcessor {

    public StreamReportProcessor(MasterReport report, OutputProcessor outputProcessor) {
        super(report, outputProcessor);
    }
}
