/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

public class GetImportTemplateCmd extends AbstractCmd {

    public GetImportTemplateCmd(String boId, String version) {
        super(boId, version);
    }
}
