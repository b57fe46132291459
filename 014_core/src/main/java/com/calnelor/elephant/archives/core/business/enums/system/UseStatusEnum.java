/*
 * Holds one storage-location usage state, USE, carried as the string value "1".
 */
package com.calnelor.elephant.archives.core.business.enums.system;

/**
 * 库位使用状态
 */
public enum UseStatusEnum {
    /**
     * 已使用
     */
    USE("1");

    private final String value;

    UseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
