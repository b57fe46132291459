package com.calnelor.elephant.base.template.engine.prpt.export.html.processor;

import com.calnelor.elephant.base.template.engine.prpt.export.html.printer.HtmlPrinter;

import java.io.IOException;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.base.config.Configuration;

/**
 * Prints the whole report as one HTML document, without page breaks.
 */
public class StreamHtmlOutputProcessor implements HtmlOutputProcessor {

    private HtmlPrinter printer;

    /**
     * No HTML setting of the configuration changes how the page is printed, so none is kept.
     */
    public StreamHtmlOutputProcessor(Configuration configuration) {
    }

    @Override
    public void setPrinter(HtmlPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void processContent(MasterReport report, String page) throws IOException {
        printer.print(report, page);
    }
}
