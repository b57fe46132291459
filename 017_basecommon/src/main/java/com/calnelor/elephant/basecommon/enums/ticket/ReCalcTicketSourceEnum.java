/*
 * Sources that can trigger a ticket recalculation, each with a code and name; verification is the
 * only one.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

/**
 * 票据重算来源
 */
public enum ReCalcTicketSourceEnum {
    TICKET_VERIFY_SOURCE("ticketVerify", "验真");

    private String code;
    private String name;

    ReCalcTicketSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
