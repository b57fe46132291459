package com.calnelor.elephant.image.core.business.enums;

/** What a ticket compare config entry is for: "1" marks edits of a ticket, "2" compares a bill's tickets. */
public enum TicketCompareCheckTypeEnum {
    /**
     * Only the bill compare code "2" has a constant, so entries with "1" match none here.
     */
    COMPARE_CHECK("2");

    private final String code;

    TicketCompareCheckTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
