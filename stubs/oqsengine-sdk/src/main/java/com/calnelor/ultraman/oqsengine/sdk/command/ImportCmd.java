/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

import java.io.InputStream;

/** An import of a file (extension: its format) into an entity class; useTrans: all rows or none. */
public class ImportCmd extends AbstractCmd {

    private final InputStream inputStream;
    private final String extension;
    private final String fileName;
    private final boolean useTrans;
    private final int timeout;
    private final int skipRows;
    private final boolean async;

    public ImportCmd(String boId, String version, InputStream inputStream, String extension, String fileName,
                     boolean useTrans, int timeout, int skipRows, boolean async) {
        super(boId, version);
        this.inputStream = inputStream;
        this.extension = extension;
        this.fileName = fileName;
        this.useTrans = useTrans;
        this.timeout = timeout;
        this.skipRows = skipRows;
        this.async = async;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isUseTrans() {
        return useTrans;
    }

    public int getSkipRows() {
        return skipRows;
    }
}
