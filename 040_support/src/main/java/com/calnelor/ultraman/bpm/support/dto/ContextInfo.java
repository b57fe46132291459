/*
 * Holds two login UserInfo records, each initialised empty so the getters return non-null until a
 * setter replaces them.
 */
package com.calnelor.ultraman.bpm.support.dto;

import lombok.Data;

/**
 * 平台登陆信息
 */
@Data
public class ContextInfo {

    private UserInfo userInfo = new UserInfo();

    private UserInfo urlUserInfo = new UserInfo();

    @Data
    public static class UserInfo {

        private String AccountId;
        private String UserName;
        private String TenantCode;
        private String TenantName;
    }
}
