package com.calnelor.elephant.image.core.facade.application.compare.verify;

import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;

import java.util.Map;

/**
 * Entry point for verification results in the compare flow, either processed in place or forwarded
 * over MQ.
 */
public interface CompareVerifyFacade {

    /**
     * 验真结果
     * @param topic
     * @param message
     * @param headers
     */
    void handleVerifyResult(String topic, String message, Map<String, Object> headers);

    /**
     * 正常验真结果
     * @param verifyResultResponse
     */
    void saveVerifyResult(VerifyResultResponse verifyResultResponse);
}
