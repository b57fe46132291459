/*
 * Prints a filled HTML report page together with every resource in the report's bundle. Callers
 * must set the content writer, the data writer and the URL rewriter before calling print, because
 * print reads all of them without checking for null. For each manifest entry except the content
 * entry, print copies the entry to a data item and replaces the entry's quoted name in the page
 * with the quoted, rewritten item URL. The page is written to the content location last, so it
 * carries every replacement.
 */
package com.calnelor.elephant.base.template.engine.prpt.export.html.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.StaticURLRewriter;
import org.pentaho.reporting.libraries.docbundle.DocumentBundle;
import org.pentaho.reporting.libraries.repository.ContentLocation;
import org.pentaho.reporting.libraries.repository.NameGenerator;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * Writes every resource of the report bundle as a data item, whether the page uses it or not,
 * and points the page's quoted references to them ("logo.png") at their rewritten URLs.
 */
public class AllItemsHtmlPrinter implements HtmlPrinter {

    /**
     * All five fields are set only by the three setters.
     */
    private ContentLocation contentLocation;
    private NameGenerator contentNameGenerator;
    private ContentLocation dataLocation;
    private NameGenerator dataNameGenerator;
    private StaticURLRewriter urlRewriter;

    /**
     * The bundle already holds every resource, so nothing is loaded through the resource manager.
     */
    public AllItemsHtmlPrinter(ResourceManager resourceManager) {
    }

    @Override
    public void setContentWriter(ContentLocation contentLocation, NameGenerator contentNameGenerator) {
        this.contentLocation = contentLocation;
        this.contentNameGenerator = contentNameGenerator;
    }

    @Override
    public void setDataWriter(ContentLocation dataLocation, NameGenerator dataNameGenerator) {
        this.dataLocation = dataLocation;
        this.dataNameGenerator = dataNameGenerator;
    }

    @Override
    public void setUrlRewriter(StaticURLRewriter urlRewriter) {
        this.urlRewriter = urlRewriter;
    }

    @Override
    public void print(MasterReport report, String page) throws IOException {
        DocumentBundle bundle = report.getBundle();
        for (String entryName : bundle.getMetaData().getManifestEntryNames()) {
            // The bundle's content entry is not copied as a data item.
            if (DocumentBundle.CONTENT_ENTRY.equals(entryName)) {
                continue;
            }
            // With the processor package's NameGenerator, the item name is the entry name itself.
            String itemName = dataNameGenerator.generateName(entryName, bundle.getEntryMimeType(entryName));
            // Both streams close at the end of each entry, before the next entry is copied.
            try (InputStream in = bundle.getEntryAsStream(entryName); OutputStream out = dataLocation.createItem(itemName)) {
                IOUtils.copy(in, out);
            }
            // Only the name in double quotes is replaced, so src="logo.png" is rewritten but an
            // unquoted or single-quoted logo.png stays as it is.
            page = page.replace("\"" + entryName + "\"", "\"" + urlRewriter.rewrite(itemName) + "\"");
        }
        // The content name generator gets a null hint and the HTML mime type; the page is encoded
        // as UTF-8.
        try (OutputStream out = contentLocation.createItem(contentNameGenerator.generateName(null, "text/html"))) {
            out.write(page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
