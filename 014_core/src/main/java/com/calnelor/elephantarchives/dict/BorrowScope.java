/*
 * Lists the borrow scopes, electronic and paper, each pairing a lowercase stored code with its
 * display text. This enum offers no lookup by code.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 借阅范围 (dictionary of the archives entity model)
 */
public enum BorrowScope {
    ELECTRONIC("electronic", "电子"),
    PAPER("paper", "纸质");

    private final String code;
    private final String desc;

    BorrowScope(String code, String desc) {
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
