/*
 * Fixed set of three ticket check groups, each pairing a lowercase code string with a Chinese
 * display name that callers read through getCode and getName.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

/**
 * 分组
 */
public enum TicketGroupEnum {

    ERROR_CODE_NO("error_code_no", "串号校验"),
    LEGAL_PERSON("legal_person", "发票主体校验"),
    REPEAT("repeat", "重复"),
    ;

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    TicketGroupEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    
}
