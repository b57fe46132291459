/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.docbundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Map;

/**
 * The entries of a report definition archive: the page {@link #CONTENT_ENTRY} and the resources it
 * refers to by entry name.
 */
public class DocumentBundle {

    public static final String CONTENT_ENTRY = "content.html";

    private final Map<String, byte[]> entries;

    public DocumentBundle(Map<String, byte[]> entries) {
        this.entries = entries;
    }

    public DocumentMetaData getMetaData() {
        return new DocumentMetaData(entries.keySet().toArray(new String[0]));
    }

    /**
     * The MIME type known for the entry name's suffix, else application/octet-stream.
     */
    public String getEntryMimeType(String name) {
        // This stub guesses the type from the name's suffix. The library uses the type recorded
        // for the entry in the bundle's metadata.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public InputStream getEntryAsStream(String name) throws IOException {
        byte[] data = entries.get(name);
        if (data == null) {
            throw new IOException("no entry " + name);
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Replaces each quoted reference to a resource entry ("logo.png") in the page by a data URI
     * holding the entry, so the page stands alone in one stream.
     */
    public String inlineEntries(String page) {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!CONTENT_ENTRY.equals(entry.getKey())) {
                page = page.replace("\"" + entry.getKey() + "\"", "\"data:" + getEntryMimeType(entry.getKey())
                        + ";base64," + Base64.getEncoder().encodeToString(entry.getValue()) + "\"");
            }
        }
        return page;
    }
}
