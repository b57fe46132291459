/*
 * Renders a Pentaho MasterReport as one HTML file on disk, with data items such as images written
 * as separate files into a directory. The five-argument process opens the destination file and
 * wraps it in a StreamRepository as the content target. It also roots a FileRepository at the
 * resource directory for data, and passes both to createStreamProcessor, which wires an HTML
 * output processor, printer and URL rewriter. PrptProcess.doProcess then drives the processor, and
 * the file stream is closed afterwards even when processing throws.
 */
package com.calnelor.elephant.base.template.engine.prpt.export.html;

import com.calnelor.elephant.base.template.engine.prpt.export.html.printer.AllItemsHtmlPrinter;
import com.calnelor.elephant.base.template.engine.prpt.export.html.printer.HtmlPrinter;
import com.calnelor.elephant.base.template.engine.prpt.export.html.processor.HtmlOutputProcessor;
import com.calnelor.elephant.base.template.engine.prpt.export.html.processor.NameGenerator;
import com.calnelor.elephant.base.template.engine.prpt.export.html.processor.StreamHtmlOutputProcessor;
import com.calnelor.elephant.base.template.engine.prpt.process.PrptProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.layout.output.AbstractReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.base.StreamReportProcessor;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.StaticURLRewriter;
import org.pentaho.reporting.libraries.repository.ContentIOException;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.DefaultNameGenerator;
import org.pentaho.reporting.libraries.repository.file.FileRepository;
import org.pentaho.reporting.libraries.repository.stream.StreamRepository;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class PrptHtmlExport {
    private PrptHtmlExport() {

    }

    /**
     * Builds a stream processor whose printer sends the HTML body to targetRoot and data items to
     * dataLocation.
     */
    private static AbstractReportProcessor createStreamProcessor(MasterReport report, ContentLocation targetRoot, ContentLocation dataLocation, String reportId)
            throws Exception {
        final HtmlOutputProcessor outputProcessor =
                new StreamHtmlOutputProcessor(report.getConfiguration());
        final HtmlPrinter printer = new AllItemsHtmlPrinter(report.getResourceManager());
        // The main page is named index.html within the target root, which here is backed by the
        // single output stream.
        printer.setContentWriter(targetRoot,
                new DefaultNameGenerator(targetRoot, "index", "html"));
        printer.setDataWriter(dataLocation, new NameGenerator(dataLocation));
        // Links to data items in the HTML point to this API path instead of the files; for
        // reportId "r1" the {0} slot receives the item name, giving .../extional/r1/ followed by
        // that name.
        printer.setUrlRewriter(new StaticURLRewriter("/api/report/pentaho/public/report_engine/v1/extional/" + reportId + "/{0}"));
        outputProcessor.setPrinter(printer);

        return new StreamReportProcessor(report, outputProcessor);
    }

    /**
     * With no resource folder, data items go into desFile's parent directory.
     */
    public static void process(final MasterReport report, String reportId, final File desFile, final ReportProgressListener listener) throws Exception{
        process(report, reportId, desFile, null, listener);
    }
    public static void process(final MasterReport report, String reportId, final File desFile, final File resourFolder, final ReportProgressListener listener) throws Exception {
        // Both checks run before the destination file is opened, so bad arguments leave no file
        // behind.
        if (report == null) {
            throw new NullPointerException();
        }
        if (desFile == null) {
            throw new NullPointerException();
        }

        // Creates desFile or truncates an existing one.
        final OutputStream proxyOutputStream = new FileOutputStream(desFile);
        try{
            final StreamRepository targetRepository = new StreamRepository(proxyOutputStream);
            final ContentLocation targetRoot = targetRepository.getRoot();
            // resources go next to the output file unless a folder is given
            final AbstractReportProcessor streamProcessor = createStreamProcessor(report, targetRoot, getDataLocation(resourFolder == null ? desFile.getParentFile() : resourFolder), reportId);

            PrptProcess.doProcess(listener, streamProcessor);
        }
        finally {
            // Closing quietly keeps a close failure from hiding an exception thrown during
            // processing.
            IOUtils.closeQuietly(proxyOutputStream);
        }
    }

    /**
     * Returns the root location of a file repository over the given directory, where data item
     * files are written.
     */
    private static ContentLocation getDataLocation(File file) throws ContentIOException{
        final FileRepository dataRepository = new FileRepository(file);
        return dataRepository.getRoot();
    }
}
