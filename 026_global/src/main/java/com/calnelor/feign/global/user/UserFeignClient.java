package com.calnelor.feign.global.user;

import com.calnelor.api.global.user.UserApi;

import org.springframework.cloud.openfeign.FeignClient;

/**
 * OpenFeign client for UserApi on the global service; URL from the property, else a local default;
 * contextId keeps same-named clients apart.
 */
@FeignClient(name = "tenant-service-global", url = "${xforce.tenant.service.tenant_service_global:http://localhost:8080}", contextId = "global.UserFeignClient")
public interface UserFeignClient extends UserApi {
}
