/*
 * A two-value flag telling whether an image needs OCR, with 0 for not needed and 1 for needed.
 * fromCode resolves the stored code back to a constant.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 是否需要ocr
 */
public enum RequireOcrFlagEnum {

    NOT_NEED(0,"不需要"),
    NEED(1,"需要")
    ;

    private Integer code;

    private String name;

    RequireOcrFlagEnum(Integer code, String name) {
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
     * Only 0 and 1 resolve; null or any other code returns null, so callers must decide how to
     * treat an absent flag.
     */
    public static RequireOcrFlagEnum fromCode(Integer code) {
        return Stream.of(RequireOcrFlagEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
