/*
 * A two-valued flag that maps 1 to YES and 0 to NO; fromCode converts a stored integer into its
 * constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

/**
 * 是否预付款
 *
 */
public enum IsPrepayment {
    YES(1,"是"),
    NO(0,"否");

    private Integer code;

    private String name;

    IsPrepayment(Integer code,String name){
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
     * Values other than 0 or 1, and null, return null instead of NO, so callers must handle the
     * null case.
     */
    public static IsPrepayment fromCode(Integer code){
        return Stream.of(IsPrepayment.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
