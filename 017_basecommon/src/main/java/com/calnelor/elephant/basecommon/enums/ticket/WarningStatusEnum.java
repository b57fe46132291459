/*
 * Two-valued warning flag for a ticket, with 1 meaning yes and 0 meaning no.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 门票告警状态
 * 
 *
 */
public enum WarningStatusEnum {
    /**
     * 告警状态
     */
    YES(1, "是"),
    NO(0, "否"),
    ;
    
    private Integer code;
    private String name;
    
    private WarningStatusEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
    
    /**
     * Resolves by integer value via equals; fromCode(0) gives NO, and null or any other value
     * gives null.
     */
    public static WarningStatusEnum fromCode(Integer code) {
        return Stream.of(WarningStatusEnum.values())
                .filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
