/*
 * The receiving side of an interface call, each with a lowercase code and display name, and
 * DEFAULT for none given.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 接口接收方
 */
public enum ReceiverEnum {
    DEFAULT("", "未指定"),
    IMAGE("image", "影像"),
    JANUS("janus", "集成平台"),
    PHOENIX("phoenix", "凤凰"),
    PURCHASER("purchaser", "进项"),
    MELETE("melete", "发票云");

    private String code;
    private String name;

    ReceiverEnum(String code, String name) {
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
