// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

import java.util.HashMap;
import java.util.Map;

/**
 * A command on one entity class (boId, optionally at a version). Its metadata carries what handler
 * conditions read, as {@code msg.getMetaData().get('code')}: "code", the entity class's code, and
 * "parentCode", its parent's.
 */
public abstract class MetaDataLikeCmd {

    private final String boId;
    private final String version;
    private final Map<String, Object> metaData = new HashMap<>();

    protected MetaDataLikeCmd(String boId, String version) {
        this.boId = boId;
        this.version = version;
    }

    public String getBoId() {
        return boId;
    }

    public String version() {
        return version;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }
}
