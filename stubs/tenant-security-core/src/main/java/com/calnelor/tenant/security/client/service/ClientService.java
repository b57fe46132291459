// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.service;

import com.calnelor.tenant.security.client.support.OauthClientProperties;

import org.springframework.web.client.RestTemplate;

/** The app token of this service; the same as the one under client.feign.service. */
public class ClientService extends com.calnelor.tenant.security.client.feign.service.ClientService {
    public ClientService(RestTemplate restTemplate, OauthClientProperties properties) {
        super(restTemplate, properties);
    }
}
