/*
 * Client for company history calls; every method is inherited from CompanyHistoryApi, the body
 * adds none.
 */
package com.calnelor.feign.global.company;

import com.calnelor.api.global.company.CompanyHistoryApi;
import com.calnelor.tenant.security.client.annotation.TenantClient;

/**
 * Base address falls back to localhost:8080 when the property is unset.
 */
@TenantClient(name = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.CompanyHisFeignClient")
public interface CompanyHisFeignClient extends CompanyHistoryApi {
}
