/*
 * Lists the appraisal types, renew and destroy, each pairing the lowercase code stored on records
 * with its display text.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 鉴定类型 (dictionary of the archives entity model)
 */
public enum AppraisalType {
    RENEW("renew", "续存"),
    DESTROY("destroy", "销毁");

    private final String code;
    private final String desc;

    AppraisalType(String code, String desc) {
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
