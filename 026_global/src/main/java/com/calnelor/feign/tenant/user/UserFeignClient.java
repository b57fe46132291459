/*
 * OpenFeign client for the tenant-level UserApi calls.
 */
package com.calnelor.feign.tenant.user;

import com.calnelor.api.tenant.user.UserApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL from the property, else a local default; contextId keeps same-named clients apart.
 */
@FeignClient(name = "tenant-service-tenant", url = "${xforce.tenant.service.tenant_service:http://localhost:8080}", contextId = "tenant.UserFeignClient")
public interface UserFeignClient extends UserApi {
}
