/*
 * Holds two groups of string codes: the numeric codes "1" to "4" with type names, and bill codes
 * such as "bankBill" whose name field holds a numeric string.
 */
package com.calnelor.elephant.basecommon.enums.bill;

import java.util.stream.Stream;

public enum TypeCodeEnum {

    PUBLIC("1","对公"),
    PRIVATE("2","对私"),
    PUBLIC_PRE_PAYMENT("3","对公预付款"),
    PRIVATE_PRE_PAYMENT("4","对私预付款"),

    /**
     * For these four constants, getName() returns a string equal to a first-group code. For
     * example, EXPENSES_BILL.getName() is "3", which is the code of PUBLIC_PRE_PAYMENT.
     */
    PUBLIC_BILL("publicBill","1"),
    BANK_BILL("bankBill","2"),
    EXPENSES_BILL("expensesBill","3"),
    OTHER_BILL("otherBill","4");

    private String code;

    private String name;

    TypeCodeEnum(String code, String name) {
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
     * Matching is on code only, so fromCode("3") returns PUBLIC_PRE_PAYMENT and never
     * EXPENSES_BILL; null returns null.
     */
    public static TypeCodeEnum fromCode(String code){
        return Stream.of(TypeCodeEnum.values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
