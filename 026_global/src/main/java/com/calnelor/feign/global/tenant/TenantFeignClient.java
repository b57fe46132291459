/*
 * OpenFeign client for the TenantApi calls on the global tenant service.
 */
package com.calnelor.feign.global.tenant;

import com.calnelor.api.global.tenant.TenantApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL comes from the property, else a local default; contextId keeps same-named clients apart.
 */
@FeignClient(name = "tenant-service-global", url = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.TenantFeignClient")
public interface TenantFeignClient extends TenantApi {
}
