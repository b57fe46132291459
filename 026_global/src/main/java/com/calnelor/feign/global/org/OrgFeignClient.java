/*
 * OpenFeign client for the OrgApi calls on the global tenant service.
 */
package com.calnelor.feign.global.org;

import com.calnelor.api.global.org.OrgApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL comes from the property, else a local default; contextId keeps same-named clients apart.
 */
@FeignClient(name = "tenant-service-global", url = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.OrgFeignClient")
public interface OrgFeignClient extends OrgApi {
}
