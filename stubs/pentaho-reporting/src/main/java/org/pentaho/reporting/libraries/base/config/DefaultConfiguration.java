/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.base.config;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A configuration kept in a Properties table.
 */
public class DefaultConfiguration extends Properties implements ModifiableConfiguration {

    private static final long serialVersionUID = 1L;

    @Override
    public String getConfigProperty(String key) {
        return getProperty(key);
    }

    @Override
    public String getConfigProperty(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    @Override
    public synchronized Iterator findPropertyKeys(String prefix) {
        TreeSet<String> keys = new TreeSet<>();
        for (String key : stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys.iterator();
    }

    @Override
    public Enumeration getConfigProperties() {
        return keys();
    }

    @Override
    public void setConfigProperty(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            setProperty(key, value);
        }
    }
}
