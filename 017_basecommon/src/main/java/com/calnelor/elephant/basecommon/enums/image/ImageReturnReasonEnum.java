/*
 * Maps each image return reason to an integer code and a display name, with a lookup from a code
 * back to its constant.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

public enum ImageReturnReasonEnum {
    DEFAULT(0, "默认"),
    BACK(1, "已退回"),
    MODIFY(2, "已修改");
    private Integer code;
    private String name;
    ImageReturnReasonEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in declaration order. An unknown or null code matches none of them and
     * returns null, so fromCode(3) returns null.
     */
    public static ImageReturnReasonEnum fromCode(Integer code) {
        return Stream.of(ImageReturnReasonEnum.values())
                .filter(t -> t.code.equals(code))
                .findFirst()
                .orElse(null);
    }
}
