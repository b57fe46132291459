/*
 * Dictionary of handling states that pairs the lowercase codes "pending" and "handled" with
 * Chinese labels. name() returns "PENDING", but getCode returns "pending".
 */
package com.calnelor.elephantarchives.dict;

/**
 * 处理状态 (dictionary of the archives entity model)
 */
public enum HandleStatus {
    PENDING("pending", "待处理"),
    HANDLED("handled", "已处理");

    private final String code;
    private final String desc;

    HandleStatus(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
