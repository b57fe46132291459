/*
 * Maps the operation codes 1 to 4 to operation names; fromCode finds a code's constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

/**
 * 操作类型枚举
 *
 */
public enum OperateEnum {
    HOOK(1,"挂接"),
    UN_HOOK(2,"脱挂"),
    DELETE(3,"删除"),
    INSERT(4,"新增");

    private Integer code;

    private String name;

    OperateEnum(Integer code, String name) {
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
     * No constant has code 0, so fromCode(0) returns null, as do null and any code above 4.
     */
    public static OperateEnum fromCode(Integer code){
        return Stream.of(OperateEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
