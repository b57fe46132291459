/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.event;

/**
 * Hears when a report processor starts and finishes a run.
 */
public interface ReportProgressListener {

    void reportProcessingStarted(ReportProgressEvent event);

    void reportProcessingFinished(ReportProgressEvent event);
}
