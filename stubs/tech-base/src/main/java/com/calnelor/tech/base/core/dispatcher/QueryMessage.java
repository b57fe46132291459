// Stand-in for the dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core.dispatcher;

import java.util.Collections;
import java.util.Map;

/**
 * A command's message as handler conditions see it ({@code msg}): its metadata, for entity
 * commands "code", the entity class's code, and "parentCode", its parent's.
 */
public class QueryMessage {

    private final Map<String, ?> metaData;

    public QueryMessage(Map<String, ?> metaData) {
        this.metaData = metaData == null ? Collections.emptyMap() : metaData;
    }

    public Map<String, ?> getMetaData() {
        return metaData;
    }
}
