/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.resourceloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.libraries.docbundle.DocumentBundle;

/**
 * Loads report definitions (the ZIP format described in {@link MasterReport}) from URLs.
 */
public class ResourceManager {

    public Resource createDirectly(Object key, Class target) throws ResourceException {
        // This stub loads only a URL key with MasterReport as its target; the real ResourceManager
        // also takes other key types and builds other targets through its registered factories.
        if (!(key instanceof URL) || target != MasterReport.class) {
            throw new ResourceException("only report definitions can be loaded from a URL: " + key, null);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (InputStream in = ((URL) key).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    zip.transferTo(data);
                    entries.put(entry.getName(), data.toByteArray());
                }
            }
        } catch (IOException e) {
            throw new ResourceException("cannot read report definition " + key, e);
        }
        if (!entries.containsKey(DocumentBundle.CONTENT_ENTRY)) {
            throw new ResourceException("report definition " + key + " has no " + DocumentBundle.CONTENT_ENTRY, null);
        }
        return new Resource(new MasterReport(new DocumentBundle(entries), this));
    }
}
