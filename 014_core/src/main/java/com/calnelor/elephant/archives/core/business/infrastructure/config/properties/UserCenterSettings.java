/*
 * Holds gateway address, client credentials and timeouts, each injected from an xforce.tenant
 * property with the inline default after the colon. apiSecret has no @Value, so it keeps its
 * initialiser unless set through the Lombok setter.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public class UserCenterSettings {
    @Value("${xforce.tenant.security.auth.params.client-id:your-client-id}")
    private String clientId;
    @Value("${xforce.tenant.security.auth.params.secret:your-secret}")
    private String secret;
    @Value("${xforce.tenant.gateway:http://paas-gateway.example}")
    private String url;
    /**
     * Timeouts are in milliseconds, with defaults of 5000 ms to connect and 10000 ms to read.
     */
    @Value("${xforce.tenant.gateway.connectTimeoutMillis:5000}")
    private Integer connectTimeoutMills;
    @Value("${xforce.tenant.gateway.readTimeoutMillis:10000}")
    private Integer socketTimeoutMills;

    /**
     * 用户中心的秘钥
     */
    private String apiSecret = "your-api-secret";


}
