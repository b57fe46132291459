/*
 * Declares Feign HTTP calls to the pfcp-runtime image-saas endpoints. Each is a GET whose path and
 * query placeholders are filled from the matching @Param arguments, with JSON headers and a
 * Response wrapper around the body. formSettings reads one UltForm by code, and pageBoSettings
 * reads the bo setting items for a page code.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;
import com.calnelor.ultraman.oqsengine.pojo.dto.UltForm;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

/**
 * <p>
 * functional describe：配置相关ultraman接口
 * </p>
 */
public interface UltramanService extends ApiClient.Api {

    /**
     * 表单配置
     * @param tenantId
     * @param tenantCode
     * @param code
     * @return
     */
    @RequestLine("GET /api/{tenantId}/pfcp-runtime/apps/image-saas/form-settings/codes/{code}?tenantCode={tenantCode}")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json"
    })
    Response<UltForm> formSettings(@Param(value = "tenantId") Long tenantId,@Param(value = "tenantCode") String tenantCode,@Param(value = "code") String code);

    /**
     * tenantId fills both the path segment and the tenantId query parameter, so one value appears
     * twice in the URL; tenantCode goes only in the query string.
     */
    @RequestLine("GET /api/{tenantId}/pfcp-runtime/apps/image-saas/page-codes/{code}/bo-settings?tenantCode={tenantCode}&tenantId={tenantId}")
    @Headers({
            "Content-type: application/json",
            "Accept: application/json"
    })
    Response<List<UltPageBoItem>> pageBoSettings(@Param(value = "tenantId") Long tenantId,@Param(value = "tenantCode") String tenantCode,@Param(value = "code") String code);

}
