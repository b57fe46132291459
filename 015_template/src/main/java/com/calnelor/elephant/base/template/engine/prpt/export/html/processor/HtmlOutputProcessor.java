package com.calnelor.elephant.base.template.engine.prpt.export.html.processor;

import com.calnelor.elephant.base.template.engine.prpt.export.html.printer.HtmlPrinter;

import org.pentaho.reporting.engine.classic.core.layout.output.OutputProcessor;

/**
 * Hands the filled report page to its HTML printer.
 */
public interface HtmlOutputProcessor extends OutputProcessor {

    /**
     * Must be called before the processor gets content, which all goes to this printer.
     */
    void setPrinter(HtmlPrinter printer);
}
