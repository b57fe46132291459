/*
 * Known tenant codes, each with a lowercase code used as the key and a display name.
 */
package com.calnelor.elephant.basecommon.enums.common;

/**
 * 租户编码
 */
public enum TenantCodeEnum {
    WILMAR("wilmar", "益海嘉里"),
    SHIMAO("shimao", "世茂");

    private String code;
    private String name;

    TenantCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
