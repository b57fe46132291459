/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.base;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

/**
 * Processes a report for a paged output (PDF), whose output processor lays out the pages.
 */
public class PageableReportProcessor extends AbstractReportProcessor {

    public PageableReportProcessor(MasterReport report, OutputProcessor outputProcessor) {
        super(report, outputProcessor);
    }
}
