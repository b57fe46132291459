/*
 * Lists the two result severities, exception and warning. Each constant carries the code of the
 * matching CheckType value and a display name.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CheckType;

import java.util.Arrays;

public enum CheckTypeEnum {

    /**
     * 异常
     */
    EXCEPTION(CheckType.EXCEPTION.getCode(), "异常"),

    /**
     * 预警
     */
    WARNING(CheckType.WARNING.getCode(), "预警"),

    ;


    private String code;

    private String name;

    /**
     * Scans the constants in declaration order and returns the first one whose code equals the
     * argument, or null when none matches.
     */
    public static CheckTypeEnum fromCode(String code) {
        return Arrays.asList(CheckTypeEnum.values())
                .stream()
                .filter(checkTypeEnum -> checkTypeEnum.code.equals(code))
                .findFirst()
                .orElse(null);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    CheckTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
