/*
 * Lists the borrow channels, manual and OA, each with its stored code and display text. Callers
 * compare with getCode(), since there is no lookup.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 借阅渠道 (dictionary of the archives entity model)
 */
public enum BorrowChannel {
    ARTIFICIAL("artificial", "人工"),
    OA("oa", "OA");

    private final String code;
    private final String desc;

    BorrowChannel(String code, String desc) {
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
