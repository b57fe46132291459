/*
 * OpenFeign client for the CompanyApi calls on the global tenant service.
 */
package com.calnelor.feign.global.company;

import com.calnelor.api.global.company.CompanyApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * URL comes from the property, with a local default; contextId separates this bean from other
 * clients of the same name.
 */
@FeignClient(name = "tenant-service-global", url = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.CompanyFeignClient")
public interface CompanyFeignClient extends CompanyApi {
}
