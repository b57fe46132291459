/*
 * Enumerates the page codes, each pairing a string code with a display description. getValue
 * fulfils IEnumValue by returning the same code as getPageCode, and NONE carries "none" as both
 * its code and its description.
 */
package com.calnelor.elephant.archives.constant;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;

/**
 * Description: 页面编码
 */
public enum PageCode implements IEnumValue<String> {

    SEARCH("search", "档案查询"),
    UNVOLUME("unvolume", "待分册"),
    E_VAT_INVOICE("e-vat-invoice", "电子票夹"),
    NONE("none", "none");

    private final String pageCode;
    private final String desc;

    PageCode(String pageCode, String desc) {
        this.pageCode = pageCode;
        this.desc = desc;
    }

    @Override
    public String getValue() {
        return this.pageCode;
    }

    public String getPageCode() {
        return pageCode;
    }

    public String getDesc() {
        return desc;
    }
}
