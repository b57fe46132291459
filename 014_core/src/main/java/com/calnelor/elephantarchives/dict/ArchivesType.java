package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 档案类型 (dictionary of the archives entity model)
 */
public enum ArchivesType {
    /**
     * A Java name cannot start with a digit, hence the underscore. The code is the digits alone.
     */
    _0("0", "分册"),
    _1("1", "凭证"),
    _2("2", "单据"),
    _3("3", "单证"),
    _4("4", "附件"),
    _13("13", "非凭证类档案");

    private final String code;
    private final String desc;

    ArchivesType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The entry of the code, null for an unknown one. */
    public static ArchivesType fromCode(String code) {
        // A null or unknown code matches nothing and gives null. The search is a linear scan of
        // the entries.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
