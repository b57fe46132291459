/*
 * Lists the image types by numeric code and name. Unlike the other lookups here, fromCode never
 * returns null and falls back to ATTACHMENT.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片类型表
 */
public enum ImageTypeEnum {
    BILL(1, "单据"),
    TICKET(2, "单证"),
    MANY(3, "多票"),
    /**
     * ATTACHMENT takes 99 while the other codes are 1, 2, 3, 5 and 9, so declaration order does
     * not follow the code values.
     */
    ATTACHMENT(99, "附件"),
    FILE(5, "文件"),
    SALES(9,"销货清单");
    private Integer code;

    private String name;

    ImageTypeEnum(Integer code, String name) {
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
     * Any unmatched code, such as 4, or a null argument resolves to ATTACHMENT, so an unknown type
     * is treated as an attachment.
     */
    public static ImageTypeEnum fromCode(Integer code) {
        return Stream.of(ImageTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(ATTACHMENT);
    }

}
