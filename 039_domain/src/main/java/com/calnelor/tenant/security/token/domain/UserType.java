package com.calnelor.tenant.security.token.domain;

/**
 * Kind of caller a token belongs to, with the request headers that carry its token and its user.
 */
public enum UserType {
    /**
     * value is what a token's "type" claim holds. The two header names must match what clients
     * send.
     */
    USER("1", "xforce-saas-token", "xforce-saas-userinfo"),
    APPID("2", "x-app-token", "x-app-userinfo");

    private final String value;
    private final String tokenKey;
    private final String userinfoKey;

    UserType(String value, String tokenKey, String userinfoKey) {
        this.value = value;
        this.tokenKey = tokenKey;
        this.userinfoKey = userinfoKey;
    }

    public String value() {
        return value;
    }

    public String tokenKey() {
        return tokenKey;
    }

    public String userinfoKey() {
        return userinfoKey;
    }
}
