/*
 * Runs a report processor, adding the progress listener first when one is given.
 */
package com.calnelor.elephant.base.template.engine.prpt.process;

import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;

/**
 * Runs a report processor, with the progress listener when one is given.
 */
public final class PrptProcess {

    private PrptProcess() {

    }

    public static void doProcess(final ReportProgressListener listener, final AbstractReportProcessor reportProcessor) throws Exception {
        // A null listener is skipped, so callers may pass null when they need no progress events.
        if (listener != null) {
            reportProcessor.addReportProgressListener(listener);
        }
        // Any exception from processing propagates to the caller.
        reportProcessor.processReport();
    }
}
