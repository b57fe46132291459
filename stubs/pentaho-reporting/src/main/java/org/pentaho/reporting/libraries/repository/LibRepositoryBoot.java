/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository;

import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.base.config.DefaultConfiguration;

/**
 * Holds the repository settings; the mime registry maps a file suffix to its MIME type under
 * "org.pentaho.report.libraries.repository.mime-registry.suffix.SUFFIX".
 */
public final class LibRepositoryBoot {

    private static final String SUFFIX_PREFIX = "org.pentaho.report.libraries.repository.mime-registry.suffix.";

    private static final LibRepositoryBoot INSTANCE = new LibRepositoryBoot();

    private final DefaultConfiguration globalConfig = new DefaultConfiguration();

    private LibRepositoryBoot() {
        String[][] registry = {{"html", "text/html"}, {"css", "text/css"}, {"png", "image/png"},
                {"jpg", "image/jpeg"}, {"gif", "image/gif"}, {"svg", "image/svg+xml"}};
        for (String[] entry : registry) {
            globalConfig.setConfigProperty(SUFFIX_PREFIX + entry[0], entry[1]);
        }
    }

    public static LibRepositoryBoot getInstance() {
        return INSTANCE;
    }

    public Configuration getGlobalConfig() {
        return globalConfig;
    }
}
