/*
 * Page codes that select which PageInterceptor methods run; getValue returns the string that
 * request page codes are matched against, and getName returns a display label.
 */
package com.calnelor.elephant.archives.handler.intercept.enums;

import com.calnelor.elephant.archives.core.business.enums.IEnumValue;

public enum ConfigPageCodeEnum implements IEnumValue<String> {

    /**
     * First constructor argument is the value compared with the incoming page code; the second is
     * the label returned by getName.
     */
    WAIT_FOR_GRANT_AUTH("volume", "档案待授权列表"),
    VOUCHER_SEARCH("voucher", "档案查询页面"),
    ACCOUNT_MANAGER("account-data-management", "会计资料管理列表"),
    ELECTRONIC_FILING_SUCCESS("electronic-filing-success", "电子档案已归档"),
    ARCHIVES_SORTING_BILL("archives-sorting-bill", "单据类档案整理"),
    ARCHIVES_SORTING_TICKET("archives-sorting-ticket", "发票类档案整理"),
    ARCHIVES_SORTING_ATTACHMENT("archives-sorting-attachment", "发票类档案整理"),
    GRANT_VOLUME("grantVolume", "档案已授权列表页"),
    MATERIAL_GRANT_VOLUME("materialGrantVolume", "实物借出或归还页"),
    ARCHIVE_PUT_WAREHOUSE("enterwarehouse", "档案入库"),
    BORROW_APPLY_INFO("borrow-apply-info", "借阅管理"),
    E_VAT_INVOICE("e-vat-invoice", "电子票夹"),
    UN_VOLUME("volume-operation", "待分册"),
    ELECTRON_WALLET("electron-wallet", "电子票夹"),
    ELECTRONIC_RECEIVE("electronic-receive", "电子档案接收"),
    PAPER_RECEIVE("paper-receive", "纸质档案接收");

    private final String value;

    private final String name;

    ConfigPageCodeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
