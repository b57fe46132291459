// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

import java.util.Map;

public class SingleCreateCmd extends MetaDataLikeCmd {

    private final Map<String, Object> body;

    public SingleCreateCmd(String boId, Map<String, Object> body, String version) {
        super(boId, version);
        this.body = body;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
