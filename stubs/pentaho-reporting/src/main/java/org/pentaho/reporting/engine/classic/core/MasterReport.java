/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 *
 * Report definition format (a ".prpt" file) read by this stand-in: a ZIP archive holding
 *  - content.html: the report page, a well-formed XHTML document (XML syntax: numeric character
 *    references such as &#160; instead of named HTML entities). Each ${name} in it is replaced by
 *    the report parameter "name" as HTML-escaped text, a list value joined by ", ". A parameter
 *    without a value is an error when StrictErrorHandling is "true" (the default), else empty text.
 *  - any other entries: resources (images) that content.html names by entry name in quotes,
 *    e.g. <img src="logo.png"/>.
 * Output: HTML is the filled page (to one stream with the resources inlined as data URIs); PDF is
 * the filled page laid out by Flying Saucer (flying-saucer-pdf), its text, whatever font the page names, in
 * the CJK font "WenQuanYi Micro Hei"
 * (Debian's fonts-wqy-microhei, installed at /usr/share/fonts/truetype/wqy/wqy-microhei.ttc).
 */
package org.pentaho.reporting.engine.classic.core;

import org.pentaho.reporting.engine.classic.core.util.ReportParameterValues;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.docbundle.DocumentBundle;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

/**
 * A loaded report definition with the parameter values for one run.
 */
public class MasterReport {

    private final DocumentBundle bundle;
    private final ResourceManager resourceManager;
    private final ReportParameterValues parameterValues = new ReportParameterValues();
    private int queryLimit;
    private int queryPage;
    private int queryPageSize;

    public MasterReport(DocumentBundle bundle, ResourceManager resourceManager) {
        this.bundle = bundle;
        this.resourceManager = resourceManager;
    }

    public DocumentBundle getBundle() {
        return bundle;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ReportParameterValues getParameterValues() {
        return parameterValues;
    }

    /**
     * The engine's global configuration.
     */
    public Configuration getConfiguration() {
        // The global configuration itself is returned, so all reports share one. In the library,
        // each report has its own configuration, which falls back to the global one.
        return ClassicEngineBoot.getInstance().getGlobalConfig();
    }

    /**
     * Row limit of the report's data query; this format has no data query, so it is kept only.
     */
    public void setQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
    }

    public void setQueryPage(int queryPage) {
        this.queryPage = queryPage;
    }

    public void setQueryPageSize(int queryPageSize) {
        this.queryPageSize = queryPageSize;
    }
}
