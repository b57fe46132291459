/*
 * Client whose methods all come from OrgUserApi; it declares none itself.
 */
package com.calnelor.feign.global.user;

import com.calnelor.api.global.user.OrgUserApi;
import com.calnelor.tenant.security.client.annotation.TenantClient;

/**
 * Uses the same service property as the other global clients; only the contextId differs.
 */
@TenantClient(name = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.OrgUserApi")
public interface OrgUserFeignClient extends OrgUserApi {
}
