/*
 * Lists the return states of an image by numeric code and name, with fromCode resolving a stored
 * code back to a constant.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片退回状态
 */
public enum ImageReturnStatusEnum {
    NO_BACK(0,"未退"),
    BACK(1,"已退回"),
    /**
     * MODIFY, code 2, is the state after a returned image has been changed.
     */
    MODIFY(2,"已修改")
    ;

    private Integer code;

    private String name;

    ImageReturnStatusEnum(Integer code, String name) {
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
     * Only 0, 1 and 2 resolve; null or any other code returns null.
     */
    public static ImageReturnStatusEnum fromCode(Integer code) {
        return Stream.of(ImageReturnStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
