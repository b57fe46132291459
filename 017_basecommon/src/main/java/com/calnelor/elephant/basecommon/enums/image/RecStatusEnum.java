/*
 * Tracks an image's recognition progress with codes 0 to 2, and fromCode turns a stored code back
 * into a state.
 */
package com.calnelor.elephant.basecommon.enums.image;

import java.util.stream.Stream;

/**
 * @description: 图片识别状态
 */
public enum RecStatusEnum {
    /**
     * Codes follow declaration order, so here each constant's code equals its ordinal.
     */
    NOT_REC(0,"未识别"),
    IN_REC(1,"正在识别"),
    FINISH_REC(2,"识别完成")
    ;

    private Integer code;

    private String name;

    RecStatusEnum(Integer code, String name) {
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
     * A null argument or any code above 2 returns null rather than NOT_REC.
     */
    public static RecStatusEnum fromCode(Integer code) {
        return Stream.of(RecStatusEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }

}
