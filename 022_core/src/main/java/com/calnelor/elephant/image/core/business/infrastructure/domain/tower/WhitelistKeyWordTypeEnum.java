/*
 * Enumerates two whitelist keyword types, each pairing a string code with a description, and
 * resolves a type from its code.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import java.util.stream.Stream;

public enum WhitelistKeyWordTypeEnum {
    _1("1","商品税编"),
    _2("2","发票备注");

    WhitelistKeyWordTypeEnum(String code,String desc){
        this.code = code;
        this.desc = desc;
    }
    private final String code;
    private final String desc;


    public String getCode() {
        return code;
    }
    public String getDesc() {
        return desc;
    }

    /**
     * Scans all constants in order; an unknown or null code yields null rather than an exception,
     * so callers must null-check the result.
     */
    public static WhitelistKeyWordTypeEnum fromCode(String code){
        return Stream.of(WhitelistKeyWordTypeEnum.values())
                .filter(t -> t.code.equals(code))
                .findFirst()
                .orElse(null);
    }
}
