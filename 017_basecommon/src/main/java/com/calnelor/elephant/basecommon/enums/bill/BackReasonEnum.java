/*
 * Pairs each integer reason code with a name and a separate check description; fromCode turns a
 * stored code back into its constant by a linear search and returns null when nothing matches.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BackReasonEnum {
    // 默认
    DEFAULT(0,"",""),

    // 数据问题
    REASON_1(1,"数据问题", "邮寄"),

    // 金额有误
    REASON_2(2, "金额有误", "自取"),

    // 重新扫描
    REASON_3(3, "", "重新扫描"),

    // 数据退回
    REASON_4(4, "", "数据退回"),
    ;

    private Integer code;

    private String name;

    private String checkDesc;

    private BackReasonEnum(Integer code, String name, String checkDesc) {
        this.code = code;
        this.name = name;
        this.checkDesc = checkDesc;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCheckDesc() {
        return checkDesc;
    }

    /**
     * Codes 3 and 4 still resolve even though their name is empty, so callers reading getName()
     * get an empty string for them; fromCode(null) and fromCode(7) both return null.
     */
    public static BackReasonEnum fromCode(Integer code){
        return Stream.of(BackReasonEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
