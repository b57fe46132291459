/*
 * Feign interface for three endpoints of a file-conversion and whitelist service, each returning a
 * TowerResponse wrapper. sendFileTranForm posts a TowerFileTranFormRequest to start a conversion,
 * with appId and uploadOssType=1 fixed and convertType, userId and resultType taken from
 * arguments. selectResult fetches a conversion by its convertId, and selectRuleDetail posts a
 * TowerWhitelistRuleRequest for the tenant's whitelist rules. The two convert paths have the shape
 * /api/{tenantId}/file/v1/convert/..., which RPC_CONVERT_CALL_NAME_PATTERN in
 * XlogBeforeSendingEventHandler matches, so the tenant id segment is what gets replaced in logged
 * names of that shape.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerWhitelistRuleRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerWhitelistRuleResult;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * tenantId is a Long in every method and fills a path segment; in the whitelist path it sits after
 * /internal/ rather than after /api/. convertType and resultType are primitive ints, so a value is
 * always written into the query string.
 */
public interface TowerClient extends ApiClient.Api {

    /**
     * 中台文件转换请求
     *
     * @param tenantId
     * @param convertType
     * @param userId
     * @param resultType
     * @param fileTranFormRequest
     * @return
     */
    @RequestLine("POST /api/{tenantId}/file/v1/convert/httpfile?appId=elephant&convertType={convertType}&userId={userId}&uploadOssType=1&resultType={resultType}")
    @Headers({"Content-type: application/json", "Accept: application/json"})
    @LogApi(methodCode = "sendTowerFileTranForm", methodDescription = "发起中台文件转换", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
    TowerResponse<TowerFileTranFormResponse> sendFileTranForm(@Param("tenantId") Long tenantId,
                                                              @Param("convertType") int convertType,
                                                              @Param("userId") Long userId,
                                                              @Param("resultType") int resultType,
                                                              @RequestBody TowerFileTranFormRequest fileTranFormRequest);

    /**
     * 中台文件转换结果获取
     * @param tenantId
     * @param convertId
     * @return
     */
    @RequestLine("GET /api/{tenantId}/file/v1/convert/detail?appId=elephant&convertId={convertId}")
    @Headers({"Content-type: application/json", "Accept: application/json"})
    @LogApi(methodCode = "getTowerFileTranForm", methodDescription = "获取中台文件转换结果", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.GET)
    TowerResponse<TowerFileTranFormResponse> selectResult(@Param("tenantId") Long tenantId,
                                                          @Param("convertId") String convertId);

    /**
     * 获取中台白名单规则配置信息
     * @param tenantId
     * @return
     */
    @RequestLine("POST /api/v1/whitelist/internal/{tenantId}/query")
    @Headers({"Content-type: application/json", "Accept: application/json"})
    @LogApi(methodCode = "getTowerWhitelistRuleDetail", methodDescription = "获取中台白名单规则配置详情明细", systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.GET)
    TowerResponse<TowerWhitelistRuleResult> selectRuleDetail(@Param("tenantId") Long tenantId,
                                                             @RequestBody TowerWhitelistRuleRequest towerWhitelistRuleRequest);


}
