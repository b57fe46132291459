/*
 * Declares four operations of a verification-result service: excuate, validator, isTimeOut and
 * getRepeatTicket. They take a tenant id with ticket data as a JSONObject or a
 * VerifyResultResponse.
 */
package com.calnelor.elephant.image.core.business.application.collect.verify.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;

import java.util.List;
import java.util.Map;

public interface VerifyResultService {

    void excuate(Long tenantId, JSONObject ticketData, VerifyResultResponse verifyResultResponse);

    String validator(final VerifyResultResponse verifyResultResponse, String tenantId);

    boolean isTimeOut(JSONObject ticketData);

    List<Map<String, Object>> getRepeatTicket(Long tenantId, JSONObject ticketData);

}
