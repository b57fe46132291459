/*
 * The HTTP method recorded for an interface call, with DEFAULT marking a call whose method was not
 * given.
 */
package com.calnelor.elephant.basecommon.enums.log;

/**
 * 接口方法类型
 */
public enum MethodTypeEnum {
    DEFAULT("", "未指定"),
    GET("GET", "GET请求"),
    POST("POST", "POST请求");

    private String code;
    private String name;

    MethodTypeEnum(String code, String name) {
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
