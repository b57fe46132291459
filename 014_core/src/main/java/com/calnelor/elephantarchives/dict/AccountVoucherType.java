/*
 * Lists the accounting voucher types, each pairing the code stored on records with its display
 * text. Each constant is named after its own code, and this enum has no lookup by code.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 会计凭证类型 (dictionary of the archives entity model)
 */
public enum AccountVoucherType {
    A001001("A001001", "记账凭证"),
    A001002("A001002", "收款凭证"),
    A001003("A001003", "付款凭证"),
    A001004("A001004", "转账凭证"),
    A001005("A001005", "其他凭证");

    private final String code;
    private final String desc;

    AccountVoucherType(String code, String desc) {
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
