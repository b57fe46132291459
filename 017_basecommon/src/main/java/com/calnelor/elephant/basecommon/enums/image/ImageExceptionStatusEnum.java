/*
 * Lists the exception states of an image by numeric code and name, with fromCode turning a stored
 * code back into a constant, or null when none matches.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片异常状态
 */
public enum ImageExceptionStatusEnum {
    NO(0,"无异常"),
    ERROR(1,"异常"),
    WARNING(2,"预警"),
    /**
     * Its code 3 equals the sum of ERROR's 1 and WARNING's 2, so 3 stands for both at once.
     */
    ERROR_AND_WARNING(3,"异常和预警")
    ;

    private Integer code;

    private String name;

    ImageExceptionStatusEnum(Integer code, String name) {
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
     * A null argument or a code outside 0 to 3 returns null.
     */
    public static ImageExceptionStatusEnum fromCode(Integer code) {
        return Stream.of(ImageExceptionStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
