/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.engine.classic.core.parameters;

public interface ReportParameterDefinition {

    ParameterDefinitionEntry[] getParameterDefinitions();
}
