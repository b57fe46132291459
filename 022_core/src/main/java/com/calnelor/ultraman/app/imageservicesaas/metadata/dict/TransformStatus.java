/*
 * Holds the transform status codes 0 and 3 with empty descriptions; getCode, code() and toString
 * each return the code, so _3 prints as 3.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary TransformStatus. */
public enum TransformStatus {
    _0("0", ""),
    _3("3", "");

    private final String code;
    private final String desc;

    TransformStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String code() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
