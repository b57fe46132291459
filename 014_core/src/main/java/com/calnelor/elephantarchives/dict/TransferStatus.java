/*
 * Dictionary of transfer progress, where code "0" means transfer in progress and "1" transferred.
 * Constants are named after their codes and expose code and label.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 转移状态 (dictionary of the archives entity model)
 */
public enum TransferStatus {
    _0("0", "转移中"),
    _1("1", "已转移");

    private final String code;
    private final String desc;

    TransferStatus(String code, String desc) {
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
