/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.base.config;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Read access to a set of string properties.
 */
public interface Configuration extends Serializable, Cloneable {

    String getConfigProperty(String key);

    String getConfigProperty(String key, String defaultValue);

    /**
     * Keys starting with the prefix.
     */
    Iterator findPropertyKeys(String prefix);

    Enumeration getConfigProperties();

    Object clone() throws CloneNotSupportedException;
}
