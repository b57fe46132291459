/*
 * Enumerates where an image came from, each source with a numeric code and display name. fromCode
 * turns a stored code back into its source, returning null for codes it does not know.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片来源表
 */
public enum  ImageSourceEnum {
    
    SCAN(1,"扫描"),
    UPLOAD(2,"上传"),
    PSZS(3,"票税助手"),
    INTERFACE(4,"接口"),
    COOPERATE(5,"协同"),
    MK(6,"每刻"),
    EPM(7,"epm"),
    /**
     * OTHER uses 99, leaving a gap after 7, so a code such as 8 matches no constant.
     */
    OTHER(99,"其他");

    private Integer code;

    private String name;

    ImageSourceEnum(Integer code, String name) {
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
     * Null or an unlisted code returns null, not OTHER, so an unknown source is not sorted into
     * OTHER automatically.
     */
    public static ImageSourceEnum fromCode(Integer code) {
        return Stream.of(ImageSourceEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
