/*
 * Maps the borrow resource status codes "1" to "3" to their display text. The underscore prefix is
 * needed because identifiers can't start with a digit.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 借阅资源状态 (dictionary of the archives entity model)
 */
public enum BorrowResourceStatus {
    _1("1", "待借出"),
    _2("2", "已借出"),
    _3("3", "已归还");

    private final String code;
    private final String desc;

    BorrowResourceStatus(String code, String desc) {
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
