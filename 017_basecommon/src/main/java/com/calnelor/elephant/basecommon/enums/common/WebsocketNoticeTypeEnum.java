/*
 * Kinds of websocket notice, each pairing a camel-case code with its display name.
 */
package com.calnelor.elephant.basecommon.enums.common;

import java.util.stream.Stream;

/**
 * websocket通知类型
 */
public enum WebsocketNoticeTypeEnum {
    IMAGE_DISCERN("imageDiscern", "影像识别"),
    CHECK_EXCEPTION_AND_WARNING("checkExceptionAndWarning", "异常及告警"),
    NOT_SElF_COMPANY_TICKET("notSelfCompanyTicket", "非本公司发票");

    private String code;
    private String name;

    WebsocketNoticeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static WebsocketNoticeTypeEnum fromCode(String code) {
        // Looks up by exact code match; an unknown or null code returns null instead of throwing.
        return Stream.of(WebsocketNoticeTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
