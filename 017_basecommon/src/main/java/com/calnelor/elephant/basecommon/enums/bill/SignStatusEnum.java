/*
 * Sign-receipt status with the codes 0, 1 and 99; fromCode maps a stored code to its constant.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

/**
 * 签收状态枚举
 *
 */
public enum SignStatusEnum {
    PENDING_SIGN(0,"未签收"),
    SIGN_SUCCESS(1,"签收成功"),
    SIGN_FAILED(99,"签收失败");

    private Integer code;

    private String name;

    SignStatusEnum(Integer code, String name) {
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
     * Failure uses 99, so the codes 2 through 98 match nothing and give null, as does a null
     * argument.
     */
    public static SignStatusEnum fromCode(Integer code){
        return Stream.of(SignStatusEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
