/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.pentaho.reporting.libraries.repository.ContentIOException;
import org.pentaho.reporting.libraries.repository.ContentLocation;

/**
 * A folder whose items are files in it.
 */
public class FileRepository {

    private final File folder;

    public FileRepository(File folder) {
        this.folder = folder;
    }

    public ContentLocation getRoot() throws ContentIOException {
        return new ContentLocation() {
            @Override
            public boolean exists(String name) {
                return new File(folder, name).exists();
            }

            @Override
            public OutputStream createItem(String name) throws ContentIOException {
                try {
                    File file = new File(folder, name);
                    // an item name may not lead out of the folder
                    if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        throw new ContentIOException("item outside the repository: " + name);
                    }
                    file.getParentFile().mkdirs();
                    return new FileOutputStream(file);
                } catch (ContentIOException e) {
                    throw e;
                } catch (IOException e) {
                    throw new ContentIOException(e.getMessage());
                }
            }
        };
    }
}
