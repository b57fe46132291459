/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository;

import java.io.OutputStream;

/**
 * A place that receives named content items.
 */
public interface ContentLocation {

    boolean exists(String name);

    /**
     * Opens a new item of that name for writing; the caller closes the stream.
     */
    OutputStream createItem(String name) throws ContentIOException;
}
