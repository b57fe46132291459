/*
 * Maps document object codes to their names, covering bills, invoices, ticket lists and
 * attachments, each code unique to one constant.
 */
package com.calnelor.elephant.basecommon.enums.common;

import java.util.stream.Stream;

/**
 * 单证对象编码
 */
public enum EntityEnum {
    ACCOUNT_BILL("accountBill", "报账单"),
    EXPENSES_BILL("expensesBill", "费用单"),
    PURCHASE_BILL("purchaseBill", "采购单"),
    TICKET_INVOICE("ticketInvoice", "增值税发票"),
    TICKET_MACHINE("ticketMachine", "机打发票"),
    TICKET_MANY("ticketMany", "多张票据"),
    TICKET_SALES_LIST("ticketSalesList", "销货清单"),
    TICKET_ATTACHMENT("ticketAttachment", "附件");

    private String code;
    private String name;

    EntityEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static EntityEnum fromCode(String code) {
        // Matches the code exactly and case-sensitively; an unknown or null code gives null, so
        // callers must check before use.
        return Stream.of(EntityEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
