/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.StreamReportProcessor;

public final class HtmlReportUtil {

    private HtmlReportUtil() {
    }

    /**
     * Writes the report as one HTML document (UTF-8) with its resources inlined.
     */
    public static void createStreamHTML(MasterReport report, OutputStream outputStream)
            throws ReportProcessingException, IOException {
        new StreamReportProcessor(report, (filled, page) -> outputStream.write(
                filled.getBundle().inlineEntries(page).getBytes(StandardCharsets.UTF_8))).processReport();
    }
}
