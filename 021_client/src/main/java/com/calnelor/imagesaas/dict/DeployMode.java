/*
 * Single-constant enum whose LOCAL constant carries code "local"; toString returns that lower-case
 * code, while name() returns "LOCAL".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary DeployMode. */
public enum DeployMode {
    LOCAL("local", "");

    private final String code;
    private final String desc;

    DeployMode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
