/*
 * Dictionary of voucher submission, where code "0" means not submitted and "1" submitted.
 * Constants mirror their codes and expose code and label through getters.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 凭证提交状态 (dictionary of the archives entity model)
 */
public enum VoucherSubmitStatus {
    _0("0", "未提交"),
    _1("1", "已提交");

    private final String code;
    private final String desc;

    VoucherSubmitStatus(String code, String desc) {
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
