/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.event;

import java.util.EventObject;

/**
 * Tells listeners about the report processor given as source.
 */
public class ReportProgressEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ReportProgressEvent(Object source) {
        super(source);
    }
}
