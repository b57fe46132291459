package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.Data;

/** Answer of the WeChat token service: code "1" is success, result holds the access token. */
@Data
public class WechatInfoResponse {
    private String code;
    private String message;
    private WechatInfo result;

    /**
     * The constant comes first, so a null code gives false instead of a NullPointerException. Any
     * code but "1" is failure. Bean-style tools may read this method as a boolean property named
     * success.
     */
    public boolean isSuccess() {
        return "1".equals(code);
    }

    @Data
    public static class WechatInfo {
        private String accessToken;
    }
}
