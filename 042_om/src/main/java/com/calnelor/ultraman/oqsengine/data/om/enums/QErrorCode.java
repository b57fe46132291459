/*
 * Codes written into QDataResponse: "1" by ok and "-1" by fail.
 */
package com.calnelor.ultraman.oqsengine.data.om.enums;

/**
 * 返回码
 */
public enum QErrorCode {
    SUCCESS("1"), FAIL("-1");

    private final String code;

    QErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
