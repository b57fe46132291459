/*
 * Maps the integer codes 0, 1 and 2 to short origin labels, each read through its getter. fromCode
 * scans values() in declaration order and returns the first constant whose code equals the
 * argument, or null for an unknown or null code.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BackOrigEnum {
    // 默认
    DEFAULT(0,"-"),

    // EPM退回
    ORIG_1(1,"EPM"),

    // 每刻退回
    ORIG_2(2,"每刻");

    private Integer code;

    private String wilmar;

    private BackOrigEnum(Integer code, String wilmar) {
        this.code = code;
        this.wilmar = wilmar;
    }

    public Integer getCode() {
        return code;
    }

    public String getWilmar() {
        return wilmar;
    }

    public static BackOrigEnum fromCode(Integer code){
        return Stream.of(BackOrigEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
