/*
 * Feign interface posting a CooperateRequest as JSON to a fixed path and decoding a
 * CooperateResponse.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateResponse;

import feign.Headers;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * There are no path or query parameters, so every call hits the same URL under the base path and
 * all input travels in the body.
 */
public interface CooperateClient extends ApiClient.Api {

    /**
     * 查询协作及规则列表
     * @param cooperateRequest
     * @return
     */
    @RequestLine("POST /api/ant-coop-center/ms/api/v1/coop-center/bsCoordination/getCoordinationAndRuleList")
    @Headers({ "Content-type: application/json", "Accept: application/json"})
    CooperateResponse getCoordination(@RequestBody CooperateRequest cooperateRequest);
}
