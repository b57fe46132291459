/*
 * External systems a bill can be pushed to, coded 1 to 6, each with a display name.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 推送外部系统 (push_system)
 */
public enum PushSystemEnum {
    SHARE_POINT(1, "SharePoint"),
    PURCHASER(2, "进项"),
    SAP(3, "SAP"),
    EPM(4, "EPM"),
    MK(5, "MK"),
    CVM(6, "CVM");

    private final Integer code;
    private final String name;

    PushSystemEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
