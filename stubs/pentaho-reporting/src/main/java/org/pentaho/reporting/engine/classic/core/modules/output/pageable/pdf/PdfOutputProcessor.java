/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import java.io.OutputStream;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * Lays the filled page out in PDF pages (Flying Saucer) and writes them to the stream.
 */
public class PdfOutputProcessor implements OutputProcessor {

    private final OutputStream outputStream;

    public PdfOutputProcessor(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void processContent(MasterReport report, String page) throws ReportProcessingException {
        try {
            ITextRenderer renderer = new ITextRenderer();
            renderer.setDocumentFromString(report.getBundle().inlineEntries(page));
            renderer.layout();
            renderer.createPDF(outputStream);
        } catch (Exception e) {
            throw new ReportProcessingException("cannot lay out the report as PDF: " + e.getMessage(), e);
        }
    }
}
