/*
 * Feign interceptor that adds one header to each outgoing request: the header name comes from
 * UserType.APPID and the value from ClientService.token().
 */
package com.calnelor.tenant.security.client.interceptor;

import com.calnelor.tenant.security.client.service.ClientService;
import com.calnelor.tenant.security.token.domain.UserType;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Sends this service's app token with every request of a tenant-service client.
 */
public class TenantTokenRequestInterceptor implements RequestInterceptor {
    private final ClientService clientService;

    public TenantTokenRequestInterceptor(ClientService clientService) {
        this.clientService = clientService;
    }

    @Override
    public void apply(RequestTemplate template) {
        // token() is called for each request, so every request carries the value current at send
        // time.
        template.header(UserType.APPID.tokenKey(), clientService.token());
    }
}
