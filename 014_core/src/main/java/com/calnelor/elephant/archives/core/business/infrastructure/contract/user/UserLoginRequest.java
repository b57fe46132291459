/*
 * Carries a client identifier and its secret for a user login, both set once through the
 * constructor.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.user;

public class UserLoginRequest {
    /**
     * 客户名称
     */
    private String clientId;

    /**
     * 客户密码
     */
    private String secret;

    public UserLoginRequest(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

}
