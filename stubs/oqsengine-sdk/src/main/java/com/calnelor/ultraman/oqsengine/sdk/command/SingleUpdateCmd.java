/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

import java.util.Map;

public class SingleUpdateCmd extends AbstractCmd {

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
