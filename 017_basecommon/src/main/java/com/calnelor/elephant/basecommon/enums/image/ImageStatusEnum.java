/*
 * Maps an image's record status code to NORMAL or DELETED, with fromCode resolving a stored code.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

public enum  ImageStatusEnum {
    /**
     * NORMAL is declared first, so its ordinal is 0 while its code is 1; persist and compare by
     * getCode, not ordinal.
     */
    NORMAL(1,"正常"),
    DELETED(0,"已删除");
    private Integer code;

    private String name;

    ImageStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null for null or any code other than 0 and 1.
     */
    public static ImageStatusEnum fromCode(Integer code) {
        return Stream.of(ImageStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
