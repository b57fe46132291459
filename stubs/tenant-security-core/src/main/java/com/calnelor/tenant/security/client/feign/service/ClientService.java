// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.service;

import com.calnelor.tenant.security.client.support.OauthClientProperties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

/**
 * The app token of this service: logs in with its client id and secret at the user centre
 * (POST /api/client/login, answer {code: "1", data: token}) and keeps the token for 10 minutes.
 */
public class ClientService {
    private static final long TOKEN_LIFETIME_MILLIS = 10 * 60 * 1000L;

    private final RestTemplate restTemplate;
    private final OauthClientProperties properties;
    private String token;
    private long fetchedAt;

    public ClientService(RestTemplate restTemplate, OauthClientProperties properties) {
        this.restTemplate = restTemplate;
        this.properties = properties;
    }

    public synchronized String token() {
        if (token == null || System.currentTimeMillis() - fetchedAt >= TOKEN_LIFETIME_MILLIS) {
            Map<String, String> request = new HashMap<>();
            request.put("clientId", properties.getClientId());
            request.put("secret", properties.getSecret());
            Map<?, ?> response = restTemplate.postForObject(properties.getUrl() + "/api/client/login", request, Map.class);
            if (response == null || !"1".equals(String.valueOf(response.get("code")))) {
                throw new IllegalStateException("client login failed: " + response);
            }
            token = String.valueOf(response.get("data"));
            fetchedAt = System.currentTimeMillis();
        }
        return token;
    }
}
