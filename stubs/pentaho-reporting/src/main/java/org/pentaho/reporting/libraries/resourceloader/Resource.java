/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.resourceloader;

/**
 * A loaded resource: the object made from the data behind a key.
 */
public class Resource {

    private final Object resource;

    Resource(Object resource) {
        this.resource = resource;
    }

    public Object getResource() throws ResourceException {
        return resource;
    }
}
