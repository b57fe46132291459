/*
 * A two-valued flag where 1 is IS_SECRET and 0 is NOT_SECRET; fromCode turns the stored integer
 * back into its constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

/**
 * 是否敏感件
 *
 */
public enum IsSecretEnum {
    IS_SECRET(1,"是敏感件"),
    NOT_SECRET(0,"不是敏感件");

    private Integer code;

    private String name;

    private IsSecretEnum(Integer code,String name){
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
     * fromCode(2) and fromCode(null) return null, not NOT_SECRET. The scan compares with
     * Integer.equals, so boxed values compare by value and not by reference.
     */
    public static IsSecretEnum fromCode(Integer code){
        return Stream.of(IsSecretEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
