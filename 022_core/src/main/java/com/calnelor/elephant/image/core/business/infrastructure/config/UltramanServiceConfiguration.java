/*
 * Builds the UltramanService client once, as a Spring bean that points at the tenant gateway and
 * sends the application token with every request it makes.
 */
package com.calnelor.elephant.image.core.business.infrastructure.config;

import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.UltramanService;
import com.calnelor.tenant.security.client.feign.service.ClientService;
import com.calnelor.tenant.security.token.domain.UserType;
import feign.Request;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The form and page settings client of the entity platform, through the tenant gateway with the app token. */
@Configuration
public class UltramanServiceConfiguration {

    @Bean
    public UltramanService ultramanSettingsService(ClientService clientService,
                                           @Value("${xforce.tenant.gateway:http://tenant-gateway.example}") String gatewayUrl) {
        // Request.Options here keeps Feign's default timeouts, and the interceptor lambda runs for
        // each request, so clientService.token() is read for every call, not once at startup.
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token()))
                .buildClient(UltramanService.class);
    }
}
