/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

public class SingleDeleteCmd extends AbstractCmd {

    private final String id;

    public SingleDeleteCmd(String boId, String id, String version) {
        super(boId, version);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
