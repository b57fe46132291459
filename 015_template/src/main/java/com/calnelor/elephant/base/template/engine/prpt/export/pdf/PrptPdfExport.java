/*
 * Exports a report as PDF through a pageable report processor, which lays the report out into
 * pages and hands them to a PDF output processor. The file overload opens the file, delegates to
 * the stream overload and closes the stream afterwards.
 */
package com.calnelor.elephant.base.template.engine.prpt.export.pdf;

import com.calnelor.elephant.base.template.engine.prpt.process.PrptProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.base.PageableReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfOutputProcessor;

public final class PrptPdfExport {
    private PrptPdfExport() {

    }

    /**
     * FileOutputStream creates the file or truncates an existing one; the stream is closed even
     * when processing throws.
     */
    public static void createPDF(final MasterReport report, final File desFile, final ReportProgressListener listener) throws Exception {
        try (OutputStream outputStream = new FileOutputStream(desFile)) {
            createPDF(report, outputStream, listener);
        }
    }

    /**
     * Writes the report's pages as PDF to the stream.
     */
    public static void createPDF(final MasterReport report, final OutputStream outputStream, final ReportProgressListener listener) throws Exception {
        // The stream is written to but not closed here, so the caller who passed it must close it.
        final PageableReportProcessor processor = new PageableReportProcessor(report, new PdfOutputProcessor(outputStream));
        PrptProcess.doProcess(listener, processor);
    }
}
