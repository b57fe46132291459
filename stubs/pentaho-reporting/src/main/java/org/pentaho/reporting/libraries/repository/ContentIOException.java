/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository;

import java.io.IOException;

public class ContentIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public ContentIOException(String message) {
        super(message);
    }
}
