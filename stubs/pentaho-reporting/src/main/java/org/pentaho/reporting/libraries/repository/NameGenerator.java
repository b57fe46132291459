/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository;

/**
 * Chooses the name under which an item is written to a content location.
 */
public interface NameGenerator {

    String generateName(String nameHint, String mimeType) throws ContentIOException;
}
