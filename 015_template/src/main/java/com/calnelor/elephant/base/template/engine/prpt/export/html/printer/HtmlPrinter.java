package com.calnelor.elephant.base.template.engine.prpt.export.html.printer;

import java.io.IOException;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.StaticURLRewriter;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.NameGenerator;

/**
 * Writes a filled report page as HTML: the page to the content location, the report's resources
 * (data items) to the data location, linked from the page through the URL rewriter.
 */
public interface HtmlPrinter {

    void setContentWriter(ContentLocation contentLocation, NameGenerator contentNameGenerator);

    void setDataWriter(ContentLocation dataLocation, NameGenerator dataNameGenerator);

    void setUrlRewriter(StaticURLRewriter urlRewriter);

    /**
     * Callers set the content writer, data writer and URL rewriter before print; page is the
     * filled HTML whose references the printer may rewrite.
     */
    void print(MasterReport report, String page) throws IOException;
}
