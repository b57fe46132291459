/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.layout.output;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.ReportProcessingException;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressEvent;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.libraries.docbundle.DocumentBundle;

/**
 * Runs a report: fills each ${name} of the page with the parameter value and hands the filled
 * page to the output processor.
 */
public abstract class AbstractReportProcessor {

    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)}");

    private static final String STRICT_ERROR_HANDLING = "org.pentaho.reporting.engine.classic.core.StrictErrorHandling";

    private final MasterReport report;
    private final OutputProcessor outputProcessor;
    private final List<ReportProgressListener> listeners = new ArrayList<>();

    protected AbstractReportProcessor(MasterReport report, OutputProcessor outputProcessor) {
        this.report = report;
        this.outputProcessor = outputProcessor;
    }

    public void addReportProgressListener(ReportProgressListener listener) {
        listeners.add(listener);
    }

    public void processReport() throws ReportProcessingException, IOException {
        ReportProgressEvent event = new ReportProgressEvent(this);
        listeners.forEach(listener -> listener.reportProcessingStarted(event));
        String template;
        try (InputStream in = report.getBundle().getEntryAsStream(DocumentBundle.CONTENT_ENTRY)) {
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        boolean strict = Boolean.parseBoolean(report.getConfiguration().getConfigProperty(STRICT_ERROR_HANDLING, "true"));
        Matcher matcher = PARAMETER.matcher(template);
        StringBuilder page = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            Object value = report.getParameterValues().get(name);
            if (value == null && strict) {
                throw new ReportProcessingException("report parameter " + name + " has no value", null);
            }
            matcher.appendReplacement(page, Matcher.quoteReplacement(escape(text(value))));
        }
        matcher.appendTail(page);
        outputProcessor.processContent(report, page.toString());
        listeners.forEach(listener -> listener.reportProcessingFinished(event));
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Object[]) {
            return Arrays.stream((Object[]) value).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
