/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.pentaho.reporting.libraries.repository.ContentIOException;
import org.pentaho.reporting.libraries.repository.ContentLocation;

/**
 * One stream: every item written to its root goes to that stream, which stays open for its owner.
 */
public class StreamRepository {

    private final OutputStream outputStream;

    public StreamRepository(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ContentLocation getRoot() throws ContentIOException {
        return new ContentLocation() {
            @Override
            public boolean exists(String name) {
                return false;
            }

            @Override
            public OutputStream createItem(String name) {
                return new FilterOutputStream(outputStream) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                };
            }
        };
    }
}
