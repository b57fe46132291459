/*
 * Dictionary of the organisation type of a storage location: code "1" labels an archive room and
 * "2" a company. Each constant holds its code and label.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 库位组织类型 (dictionary of the archives entity model)
 */
public enum LocationOrgType {
    _1("1", "档案室"),
    _2("2", "公司");

    private final String code;
    private final String desc;

    LocationOrgType(String code, String desc) {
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
