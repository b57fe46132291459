// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

/**
 * A command on one entity class (boId, optionally at a version).
 */
public abstract class MetaDataLikeCmd {

    private final String boId;
    private final String version;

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
}
