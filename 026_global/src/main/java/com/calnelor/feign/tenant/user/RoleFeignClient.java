/*
 * OpenFeign client for the RoleApi calls on the tenant service.
 */
package com.calnelor.feign.tenant.user;

import com.calnelor.api.tenant.user.RoleApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL from the property, else a local default; contextId keeps same-named clients apart.
 */
@FeignClient(name = "tenant-service-tenant", url = "${xforce.tenant.service.tenant_service:http://localhost:8080}", contextId = "tenant.RoleFeignClient")
public interface RoleFeignClient extends RoleApi {
}
