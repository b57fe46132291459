package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 借阅情况 (dictionary of the archives entity model)
 */
public enum BorrowSituation {
    /**
     * Codes are lowercase snake_case; ALL_BACK has code all_back.
     */
    NOT("not", "未借出"),
    PART("part", "部分借出"),
    ALL("all", "全部借出"),
    ALL_BACK("all_back", "全部归还");

    private final String code;
    private final String desc;

    BorrowSituation(String code, String desc) {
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
    public static BorrowSituation fromCode(String code) {
        // A null code also yields null, because String.equals(null) is false. The scan is linear
        // over the four entries.
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
