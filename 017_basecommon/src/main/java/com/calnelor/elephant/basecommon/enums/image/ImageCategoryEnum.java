/*
 * Lists the categories an image can be recognised as, each with a numeric code and display name.
 * fromCode resolves a stored code to its category, or null when the code is unknown.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片识别类型表
 */
public enum ImageCategoryEnum {
    /**
     * Code 0 marks an image whose category was not recognised.
     */
    UN_KNOW(0,"未识别类型"),
    BILL(1,"封面（结算单）"),
    BIG_TICKET(2,"大发票（单张）"),
    SMALL_TICKET(3,"小发票（多张）"),
    SINGLE_BIG_INVOICE(4,"裸扫大发票（单张）"),
    ATTACHMENT(5,"附件")
    ;

    private Integer code;

    private String name;

    ImageCategoryEnum(Integer code, String name) {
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
     * An unmatched code, such as 6 or null, returns null rather than UN_KNOW, so callers must
     * choose any fallback themselves.
     */
    public static ImageCategoryEnum fromCode(Integer code) {
        return Stream.of(ImageCategoryEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
