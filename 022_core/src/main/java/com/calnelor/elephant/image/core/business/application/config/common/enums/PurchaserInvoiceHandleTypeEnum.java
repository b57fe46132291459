/*
 * Names the purchaser invoice handling actions, each with a code string and a display name, and
 * fromCode maps a code back to its constant.
 */
package com.calnelor.elephant.image.core.business.application.config.common.enums;

import java.util.stream.Stream;

public enum PurchaserInvoiceHandleTypeEnum {
    /**
     * 保存电票
     */
    SAVE_ELECTRIC_INVOICE("saveElectricInvoice", "保存电票源文件"),

    /**
     * 重算异常预警
     */
    RE_CHECK_EXCEPT_AND_WARN("reCheckExceptAndWarn", "重算异常预警"),

    ;

    private String code;
    private String name;

    PurchaserInvoiceHandleTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static PurchaserInvoiceHandleTypeEnum fromCode(String code) {
        // A linear scan over the constants: fromCode("saveElectricInvoice") gives
        // SAVE_ELECTRIC_INVOICE, and an unmatched or null code gives null rather than throwing.
        return Stream.of(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }


}
