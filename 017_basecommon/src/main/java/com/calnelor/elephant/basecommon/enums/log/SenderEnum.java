/*
 * The sending side of an interface call, each constant pairing a lowercase code with a display
 * name.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 接口发送方
 */
public enum SenderEnum {
    IMAGE("image", "影像"),
    JANUS("janus", "集成平台");

    private String code;
    private String name;

    SenderEnum(String code, String name) {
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
