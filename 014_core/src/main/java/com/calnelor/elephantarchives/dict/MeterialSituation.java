/*
 * Dictionary of material receipt states: "0" none received, "1" partly received, "2" all received.
 * It has the same codes and labels as MaterialSituation but no fromCode lookup.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 资料情况 (dictionary of the archives entity model)
 */
public enum MeterialSituation {
    _0("0", "未收"),
    _1("1", "部分收到"),
    _2("2", "全部收到");

    private final String code;
    private final String desc;

    MeterialSituation(String code, String desc) {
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
