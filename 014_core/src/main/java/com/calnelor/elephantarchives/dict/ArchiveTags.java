/*
 * Lists the archive tags back, reject and ruin, each pairing a lowercase stored code with its
 * display text. There is no lookup by code here.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 档案标识 (dictionary of the archives entity model)
 */
public enum ArchiveTags {
    BACK("back", "倒档"),
    REJECT("reject", "拒收"),
    RUIN("ruin", "销毁");

    private final String code;
    private final String desc;

    ArchiveTags(String code, String desc) {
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
