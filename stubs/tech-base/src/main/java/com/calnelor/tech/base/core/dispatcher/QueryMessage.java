// Stand-in for the dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.dispatcher;

import java.util.Collections;
import java.util.Map;

/**
 * A message as handler conditions see it ({@code msg}): the command (payload) and its metadata,
 * for entity commands "code", the entity class's code, and "parentCode", its parent's.
 */
public class QueryMessage {

    private final Object payload;
    private final Map<String, ?> metaData;

    public QueryMessage(Object payload, Map<String, ?> metaData) {
        this.payload = payload;
        this.metaData = metaData == null ? Collections.emptyMap() : metaData;
    }

    public Object getPayload() {
        return payload;
    }

    public Map<String, ?> getMetaData() {
        return metaData;
    }
}
