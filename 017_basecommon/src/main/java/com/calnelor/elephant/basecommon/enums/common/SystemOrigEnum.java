/*
 * Identifies the system a record came from, pairing each lowercase code with its display name.
 */
package com.calnelor.elephant.basecommon.enums.common;

/**
 * 数据来源系统
 */
public enum SystemOrigEnum {
    IMAGE("image", "影像"),
    EPM("epm", "费控"),
    PURCHASER("purchaser", "进项"),
    MK("mk", "营销"),
    PSZS("pszs", "票税助手");

    private String code;
    private String name;

    SystemOrigEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
