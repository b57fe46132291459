package com.calnelor.tenant.security.client.support;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The client id and secret this service logs in with to get its app token, and the base URL of
 * the service that issues it.
 */
@ConfigurationProperties(prefix = "xforce.tenant.security.auth.params")
public class OauthClientProperties {
    /**
     * clientId and secret have no default and stay null unless set, e.g. as
     * xforce.tenant.security.auth.params.client-id.
     */
    private String clientId;
    private String secret;
    /**
     * Used only when the url property is not set.
     */
    private String url = "http://localhost:8080";

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
