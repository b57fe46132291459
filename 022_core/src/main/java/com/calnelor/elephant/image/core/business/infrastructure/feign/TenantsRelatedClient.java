package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.image.core.business.infrastructure.domain.TenantsRelatedResponse;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * @className TenantsRelatedClient
 * @description Tenants Related Client
 */
public interface TenantsRelatedClient extends ApiClient.Api {

    /**
     * 根据租户编码查询租户列表
     *
     * @param tenantCode 租户编码
     * @return
     */
    @RequestLine("GET /api/global/v2/tenants/related?tenantCode={tenantCode}&status=1")
    @Headers({ "Content-type: application/json", "Accept: application/json"})
    TenantsRelatedResponse getTenants(@Param("tenantCode") String tenantCode);
}
