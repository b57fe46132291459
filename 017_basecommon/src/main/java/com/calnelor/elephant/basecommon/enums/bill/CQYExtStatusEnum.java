/*
 * Lists external status codes 0 to 3 with display names; fromCode turns a received code into its
 * constant, or returns null when none matches.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum CQYExtStatusEnum {
    BEEN_SUBMITTED(0,"已锁定"),
    VERIFY_BACK(1,"退回"),
    VERIFY_PASS(2,"审核完成"),
    BEEN_CANCELLED(3,"已作废");

    private Integer code;

    private String name;

    CQYExtStatusEnum(Integer code, String name) {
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
     * Codes 0 to 3 overlap ExtStatusEnum, but this enum has no constant for 4 or higher, so
     * fromCode(4) returns null.
     */
    public static CQYExtStatusEnum fromCode(Integer code){
        return Stream.of(CQYExtStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
