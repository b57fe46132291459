/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

abstract class AbstractCmd implements MetaDataLikeCmd {

    private final String boId;
    private final String version;

    AbstractCmd(String boId, String version) {
        this.boId = boId;
        this.version = version;
    }

    @Override
    public String getBoId() {
        return boId;
    }

    @Override
    public String version() {
        return version;
    }
}
