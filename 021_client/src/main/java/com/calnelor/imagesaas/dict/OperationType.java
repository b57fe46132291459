/*
 * Enum of operation codes "push_bill", "delete_ticket" and "re_check_bill"; toString returns the
 * lower-case code, while valueOf still takes the upper-case name such as "PUSH_BILL".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary OperationType. */
public enum OperationType {
    PUSH_BILL("push_bill", ""),
    DELETE_TICKET("delete_ticket", ""),
    RE_CHECK_BILL("re_check_bill", "");

    private final String code;
    private final String desc;

    OperationType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
