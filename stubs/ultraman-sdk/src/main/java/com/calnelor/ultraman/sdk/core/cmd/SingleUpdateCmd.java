// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

import java.util.Map;

public class SingleUpdateCmd extends MetaDataLikeCmd {

    private final Long id;
    private final Map<String, Object> body;

    public SingleUpdateCmd(String boId, Long id, Map<String, Object> body, String version) {
        super(boId, version);
        this.id = id;
        this.body = body;
    }

    public Long getId() {
        return id;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
