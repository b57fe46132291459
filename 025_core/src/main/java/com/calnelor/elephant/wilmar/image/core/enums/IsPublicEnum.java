/*
 * Sources of an image or document, stored in is_public as codes 1 to 8: scan collection, personal
 * collection, cooperative e-tickets and five outside systems.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 影像/单证来源 (is_public)
 */
public enum IsPublicEnum {
    SCAN_COLLECT(1, "扫描采集"),
    PERSONAL_COllECT(2, "个人采集"),
    COOPERATE_ETICKET(3, "协同电票"),
    SAP(4, "SAP"),
    BMS(5, "BMS"),
    WGO(6, "WGO"),
    EPM(7, "EPM"),
    MK(8, "MK");

    private final Integer code;
    private final String name;

    IsPublicEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
