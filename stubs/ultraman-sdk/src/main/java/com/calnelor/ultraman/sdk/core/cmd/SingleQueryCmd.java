// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

public class SingleQueryCmd extends MetaDataLikeCmd {

    private final String id;

    public SingleQueryCmd(String boId, String id, String version) {
        super(boId, version);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
