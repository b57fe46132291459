/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.base.config;

/**
 * A configuration whose properties can be set; a null value removes the property.
 */
public interface ModifiableConfiguration extends Configuration {

    void setConfigProperty(String key, String value);
}
