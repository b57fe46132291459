/*
 * Lists three reserved ticket field slots, each pairing a lowercase code string with a display
 * label, and resolves a code back to its constant.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 门票预留字段
 * 
 *
 */
public enum TicketReservedEnum {
    /**
     * 预留字段
     */
    RESERVED1("reserved1", "保留字段1"),
    RESERVED2("reserved2", "保留字段2"),
    RESERVED3("reserved3", "保留字段3"),
    ;
    
    private String code;
    private String name;
    
    private TicketReservedEnum(String code, String name) {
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
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument; a null or unlisted code such as "reserved4" yields null.
     */
    public static TicketReservedEnum fromCode(String code) {
        return Stream.of(TicketReservedEnum.values())
                .filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
