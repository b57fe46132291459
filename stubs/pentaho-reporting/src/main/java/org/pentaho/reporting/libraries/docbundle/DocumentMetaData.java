/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.docbundle;

/**
 * What a bundle holds: the names of its entries.
 */
public class DocumentMetaData {

    private final String[] manifestEntryNames;

    DocumentMetaData(String[] manifestEntryNames) {
        this.manifestEntryNames = manifestEntryNames;
    }

    public String[] getManifestEntryNames() {
        return manifestEntryNames.clone();
    }
}
