/*
 * Dictionary of volume lifecycle states with codes "0" to "5": awaiting assembly, assembled,
 * awaiting filing, filed, out of storage and destroyed. Codes equal ordinals here.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 分册状态 (dictionary of the archives entity model)
 */
public enum VolumeStatus {
    _0("0", "待组册"),
    _1("1", "已组册"),
    _2("2", "待归档"),
    _3("3", "已归档"),
    _4("4", "已出库"),
    _5("5", "已销毁");

    private final String code;
    private final String desc;

    VolumeStatus(String code, String desc) {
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
