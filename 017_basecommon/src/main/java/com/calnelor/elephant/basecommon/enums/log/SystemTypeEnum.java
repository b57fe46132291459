/*
 * The system an interface belongs to, each pairing a camel-case code with its display name.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 接口所属系统
 */
public enum SystemTypeEnum {
    IMAGE("image", "影像"),
    PURCHASER_OPEN_API("purchaserOpenApi", "进项开放接口");

    private String code;
    private String name;

    SystemTypeEnum(String code, String name) {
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
