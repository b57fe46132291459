/*
 * Client exposing TenantUserApi unchanged; every method is inherited.
 */
package com.calnelor.feign.global.user;

import com.calnelor.api.global.user.TenantUserApi;
import com.calnelor.tenant.security.client.annotation.TenantClient;

/**
 * The placeholder default applies whenever the tenant_service_global property is missing.
 */
@TenantClient(name = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.tenantUserApi")
public interface TenantUserFeignClient extends TenantUserApi {
}
