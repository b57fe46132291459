package com.calnelor.elephantarchives.dict;

import java.util.Arrays;

/**
 * 资料情况 (dictionary of the archives entity model)
 */
public enum MaterialSituation {
    /**
     * This enum has the same codes and labels as MeterialSituation. Only this one offers fromCode.
     */
    _0("0", "未收"),
    _1("1", "部分收到"),
    _2("2", "全部收到");

    private final String code;
    private final String desc;

    MaterialSituation(String code, String desc) {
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
    public static MaterialSituation fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
