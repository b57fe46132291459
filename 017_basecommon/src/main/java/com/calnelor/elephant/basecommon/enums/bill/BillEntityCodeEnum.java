/*
 * Maps string entity codes such as "purchaseBill" to category names; fromCode finds the constant
 * whose code equals the argument exactly.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum BillEntityCodeEnum {
    PURCHASE_BILL("purchaseBill","采购类"),
    BANK_BILL("bankBill","银行类"),
    OTHER_BILL("otherBill","其他类"),
    EXPENSES_BILL("expensesBill","费用类");

    private String code;

    private String name;

    BillEntityCodeEnum(String code,String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching uses String.equals, so it is case-sensitive: "PurchaseBill" or null returns null.
     */
    public static BillEntityCodeEnum fromCode(String code){
        return Stream.of(BillEntityCodeEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
