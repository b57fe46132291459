/*
 * OpenFeign client for the OrgVirtualOrgStructRelApi calls on the tenant service.
 */
package com.calnelor.feign.tenant.org.virtual;

import com.calnelor.api.tenant.org.virtual.OrgVirtualOrgStructRelApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL comes from xforce.tenant.service.tenant_service, else a local default; contextId keeps
 * clients named tenant-service-tenant apart.
 */
@FeignClient(name = "tenant-service-tenant", url = "${xforce.tenant.service.tenant_service:http://localhost:8080}", contextId = "tenant.OrgVirtualOrgStructRelFeignClient")
public interface OrgVirtualOrgStructRelFeignClient extends OrgVirtualOrgStructRelApi {
}
