/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

import java.util.Map;

public class SingleCreateCmd extends AbstractCmd {

    private final Map<String, Object> body;

    public SingleCreateCmd(String boId, Map<String, Object> body, String version) {
        super(boId, version);
        this.body = body;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
