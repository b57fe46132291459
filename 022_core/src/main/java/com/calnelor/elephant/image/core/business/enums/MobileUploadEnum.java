package com.calnelor.elephant.image.core.business.enums;

import java.util.Arrays;

/** How a phone hands its images over: as base64 data URLs, or as WeChat media ids to fetch. */
public enum MobileUploadEnum {
    /**
     * name is only a display label; fromCode matches by code.
     */
    BASE64("base64", "BASE64图片"),
    WECHAT("wechat", "微信图片");

    private final String code;
    private final String name;

    MobileUploadEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The upload type of a code, null when the code is none of these. */
    public static MobileUploadEnum fromCode(String code) {
        // The match is exact and case-sensitive: "WeChat" or null gives null, so callers must
        // handle an unknown type.
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
