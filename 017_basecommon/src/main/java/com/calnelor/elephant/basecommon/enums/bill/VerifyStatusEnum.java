/*
 * Verification status with the codes 0, 1, 2 and 99; fromCode maps a stored code back to its
 * constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum VerifyStatusEnum {
    PENDING_VERIFY(0,"待核验"),
    VERIFY_QUALIFY(1,"核验合格"),
    PENDING_HANG(2,"暂挂起"),
    VERIFY_UN_QUALIFY(99,"核验不合格");

    private Integer code;

    private String name;

    VerifyStatusEnum(Integer code, String name) {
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
     * Does a linear scan in declaration order. Codes 3 to 98 and null give null, so a missing or
     * unknown status is not treated as PENDING_VERIFY.
     */
    public static VerifyStatusEnum fromCode(Integer code){
        return Stream.of(VerifyStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
