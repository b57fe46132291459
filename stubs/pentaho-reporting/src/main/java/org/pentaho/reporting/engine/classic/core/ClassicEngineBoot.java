/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core;

import java.util.Enumeration;

import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.base.config.DefaultConfiguration;
import org.pentaho.reporting.libraries.base.config.ModifiableConfiguration;

/**
 * Boots the engine once: takes the user configuration into the global one and loads the PDF
 * module (Flying Saucer); a boot that cannot load it is marked failed with the reason.
 */
public final class ClassicEngineBoot {

    private static final ClassicEngineBoot INSTANCE = new ClassicEngineBoot();

    private static Configuration userConfig;

    private final DefaultConfiguration globalConfig = new DefaultConfiguration();

    private boolean bootDone;

    private Exception bootFailureReason;

    private ClassicEngineBoot() {
    }

    public static ClassicEngineBoot getInstance() {
        return INSTANCE;
    }

    public static void setUserConfig(Configuration configuration) {
        userConfig = configuration;
    }

    public synchronized void start() {
        if (bootDone) {
            return;
        }
        if (userConfig != null) {
            for (Enumeration keys = userConfig.getConfigProperties(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                globalConfig.setConfigProperty(key, userConfig.getConfigProperty(key));
            }
        }
        try {
            Class.forName("org.xhtmlrenderer.pdf.ITextRenderer");
        } catch (ClassNotFoundException | LinkageError e) {
            bootFailureReason = new IllegalStateException("PDF module not loadable", e);
        }
        bootDone = true;
    }

    public synchronized boolean isBootDone() {
        return bootDone;
    }

    public synchronized boolean isBootFailed() {
        return bootFailureReason != null;
    }

    public synchronized Exception getBootFailureReason() {
        return bootFailureReason;
    }

    public ModifiableConfiguration getEditableConfig() {
        return globalConfig;
    }

    public Configuration getGlobalConfig() {
        return globalConfig;
    }
}
