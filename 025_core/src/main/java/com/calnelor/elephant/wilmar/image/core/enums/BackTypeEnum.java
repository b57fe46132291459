/*
 * Return types of a bill, each with an integer code, a name and the role that did the check.
 * PURCHASE_BACK has an empty name, and DEFAULT has both texts empty.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

import java.util.stream.Stream;

public enum BackTypeEnum {

    // 默认
    DEFAULT(0,"",""),

    // 审批驳回
    AUDIT_REJECT(1,"审批驳回", "申请人"),

    // 核验退回
    VERIFY_BACK(2,"核验退回", "校验岗"),

    // 业务内勤退回
    PURCHASE_BACK(3,"", "业务内勤"),
    // SAP退回
    SAP_BACK(4,"SAP退回", "SAP"),
    ;

    private Integer code;

    private String name;

    private String checkDesc;

    private BackTypeEnum(Integer code, String name, String checkDesc) {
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
     * Does a linear search by code, and an unknown or null code yields null; for example,
     * fromCode(2) gives VERIFY_BACK and fromCode(9) gives null.
     */
    public static BackTypeEnum fromCode(Integer code){
        return Stream.of(BackTypeEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
