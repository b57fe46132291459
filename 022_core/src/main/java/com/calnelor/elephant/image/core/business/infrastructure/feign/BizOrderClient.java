/*
 * Feign interface for business-order endpoints, built through ApiClient.buildClient so its paths
 * resolve against that basePath. query posts a BatchQueryDTO for the tenant in the path, with
 * ignoreUserInfo=true fixed in the query string, and decodes a response wrapping a data list of
 * BizOrderV2VO. markRisk posts a BizOrderMarkRiskRequest and also sends the token argument in a
 * request header through the {token} expression. The body arguments carry no @Param, so Feign
 * encodes them as the JSON body; @RequestBody is a Spring annotation that Feign's default contract
 * does not read.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMarkRiskRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.DataListResult;
import com.calnelor.openapi.domain.entity.common.BatchQueryDTO;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * Extends the ApiClient.Api marker so it satisfies buildClient's type bound.
 */
public interface BizOrderClient extends ApiClient.Api {

    /**
     * 批量查询业务单信息
     *
     * @param tenantCode 租户编码
     * @param batchQueryDTO
     * @return
     */
    @RequestLine("POST /api/purchase/{tenantCode}/bizorder/v1/bizorders/action/query?ignoreUserInfo=true")
    @Headers({ "Content-type: application/json", "Accept: application/json"})
    @LogApi(methodCode = "queryBizOrders", methodDescription = "批量查询业务单信息", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER, methodType = MethodTypeEnum.POST)
    BizOrderResponse<DataListResult<BizOrderV2VO>> query(@Param("tenantCode") String tenantCode, @RequestBody BatchQueryDTO batchQueryDTO);

    /**
     * 标记业务单风险状态
     *
     * @param tenantCode
     * @param token
     * @param bizOrderMarkRiskRequest
     * @return
     */
    @RequestLine("POST /api/purchase/{tenantCode}/bizorder/v1/bizorders/action/mark-risk")
    @Headers({ "Content-type: application/json", "Accept: application/json", "xforce-saas-token:{token}"})
    @LogApi(methodCode = "markRisk", methodDescription = "标记风险业务单", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER, methodType = MethodTypeEnum.POST)
    BizOrderResponse markRisk(@Param("tenantCode") String tenantCode, @Param("token") String token, @RequestBody BizOrderMarkRiskRequest bizOrderMarkRiskRequest);

}
