/*
 * Names the three reserved image fields by string code and display name. fromCode finds a constant
 * by its exact code, or returns null when the code is unknown.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片预留字段枚举
 */
public enum ImageReservedEnum {
    RESERVED1("reserved1", "保留字段1"),
    RESERVED2("reserved2", "保留字段2"),
    RESERVED3("reserved3", "保留字段3");

    private String code;

    private String name;

    ImageReservedEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The comparison is case sensitive and exact, so "reserved4", "RESERVED1" or null all return
     * null.
     */
    public static ImageReservedEnum fromCode(String code) {
        return Stream.of(ImageReservedEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
