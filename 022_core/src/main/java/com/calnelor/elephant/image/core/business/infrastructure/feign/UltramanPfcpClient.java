package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.image.core.business.infrastructure.domain.UltForm;
import com.calnelor.ultraman.metadata.domain.vo.dto.Response;
import com.calnelor.ultraman.metadata.domain.vo.dto.UltPageBoItem;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

/**
 * feign interface of ultraman.
 */

public interface UltramanPfcpClient extends ApiClient.Api {

    /**
     * 获取单据信息
     *
     * @param tenantId
     * @param code
     * @return
     */
    @RequestLine("GET /api/{tenantId}/pfcp-runtime/apps/image-service-saas/form-settings/codes/{code}?tenantCode={tenantCode}")
    @Headers({"Content-type: application/json", "Accept: application/json"})
    Response<UltForm> formSettings(@Param("tenantId") Long tenantId, @Param("tenantCode") String tenantCode,  @Param("code") String code);

    /**
     * 获取bo字段配置
     * @param tenantId
     * @param code
     * @return
     */
    @RequestLine("GET /api/{tenantId}/pfcp-runtime/apps/image-service-saas/page-codes/{code}/bo-settings?tenantCode={tenantCode}&tenantId={tenantId}")
    @Headers({"Content-type: application/json", "Accept: application/json"})
    Response<List<UltPageBoItem>> pageBoSettings(@Param("tenantId") Long tenantId, @Param("tenantCode") String tenantCode,  @Param("code") String code);
}
