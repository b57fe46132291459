/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

import com.calnelor.ultraman.oqsengine.sdk.query.export.ExportCmdQuery;

import java.util.Map;

/** An export of the rows a query finds, per entity class id, as a file of exportFileType. */
public class ConditionExportCmd extends AbstractCmd {

    private final String exportType;
    private final String exportFileType;
    private final String appId;
    private final Map<String, ExportCmdQuery> queries;
    private final boolean skip;

    public ConditionExportCmd(String boId, String version, String exportType, String exportFileType, String appId,
                              Map<String, ExportCmdQuery> queries, boolean skip) {
        super(boId, version);
        this.exportType = exportType;
        this.exportFileType = exportFileType;
        this.appId = appId;
        this.queries = queries;
        this.skip = skip;
    }

    public String getExportFileType() {
        return exportFileType;
    }

    public Map<String, ExportCmdQuery> getQueries() {
        return queries;
    }
}
