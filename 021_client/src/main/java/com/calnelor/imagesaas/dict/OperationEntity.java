/*
 * Two-value enum whose codes "bill" and "ticket" are the lower-case forms of BILL and TICKET;
 * toString returns the code, not the name.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary OperationEntity. */
public enum OperationEntity {
    BILL("bill", ""),
    TICKET("ticket", "");

    private final String code;
    private final String desc;

    OperationEntity(String code, String desc) {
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
