/*
 * Dictionary of stock-count discrepancy kinds, with codes "1" to "3" for shortage, surplus and
 * location mismatch. Each constant exposes its code and Chinese label.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 盘点异常类型 (dictionary of the archives entity model)
 */
public enum InventoryExceptionType {
    _1("1", "盘亏"),
    _2("2", "盘盈"),
    _3("3", "位置不符");

    private final String code;
    private final String desc;

    InventoryExceptionType(String code, String desc) {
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
