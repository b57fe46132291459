/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core;

public class ReportProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
