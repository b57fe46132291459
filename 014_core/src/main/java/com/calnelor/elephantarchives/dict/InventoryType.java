/*
 * Dictionary of stock-count scopes: code "1" is a full count and "2" a sample count. Values are
 * fixed at construction and read through the getters.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 盘点类型 (dictionary of the archives entity model)
 */
public enum InventoryType {
    _1("1", "全盘"),
    _2("2", "抽盘");

    private final String code;
    private final String desc;

    InventoryType(String code, String desc) {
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
