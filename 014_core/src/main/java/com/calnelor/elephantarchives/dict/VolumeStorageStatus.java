/*
 * Dictionary of volume storage states: "1" awaiting storage, "2" stored, "10" out of storage, "11"
 * lent, "12" destroyed. Codes jump from 2 to 10, so ordinals do not match them.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 分册库存状态 (dictionary of the archives entity model)
 */
public enum VolumeStorageStatus {
    _1("1", "待入库"),
    _2("2", "已入库"),
    _10("10", "已出库"),
    _11("11", "借出"),
    _12("12", "已销毁");

    private final String code;
    private final String desc;

    VolumeStorageStatus(String code, String desc) {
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
