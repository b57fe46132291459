/*
 * Lists the operations that can be applied to an image by numeric code and name. fromCode maps a
 * stored code back to its operation, or to null when the code is unknown.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片操作类型
 */
public enum ImageOperateTypeEnum {
    COVER_ORIGIN(1,"覆盖原图"),
    MAKE_COPY(2,"创建副本"),
    MAKE_COVER(3,"创建封面");

    private Integer code;

    private String name;

    ImageOperateTypeEnum(Integer code, String name) {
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
     * Codes start at 1, so fromCode(0), like null or 4, returns null.
     */
    public static ImageOperateTypeEnum fromCode(Integer code) {
        return Stream.of(ImageOperateTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
