/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

/**
 * Turns the name of an exported data item into the URL a page links it by: the pattern with {0}
 * replaced by the name.
 */
public class StaticURLRewriter {

    private final String pattern;

    public StaticURLRewriter(String pattern) {
        this.pattern = pattern;
    }

    public String rewrite(String dataItemName) {
        return pattern.replace("{0}", dataItemName);
    }
}
