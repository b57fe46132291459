/*
 * Stand-in for the io.tordenor oltu library (not served): the OAuth2 grant types (RFC 6749).
 */
package io.tordenor.oltu.oauth2.common.message.types;

public enum GrantType {
    AUTHORIZATION_CODE("authorization_code"),
    PASSWORD("password"),
    REFRESH_TOKEN("refresh_token"),
    CLIENT_CREDENTIALS("client_credentials");

    private final String grantType;

    GrantType(String grantType) {
        this.grantType = grantType;
    }

    @Override
    public String toString() {
        return grantType;
    }
}
