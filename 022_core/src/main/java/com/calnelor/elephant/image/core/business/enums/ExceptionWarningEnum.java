package com.calnelor.elephant.image.core.business.enums;

/** Ticket checks a tenant turns on in its TICKET_CHECK_EXCEPTION_WARNING dictionary, by code. */
public enum ExceptionWarningEnum {
    /**
     * Tenant dictionaries refer to this code string, so changing it disconnects existing entries.
     */
    CHECK_ELECTRIC_SOURCE_FILE("check_electric_source_file");

    private final String code;

    ExceptionWarningEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
