/*
 * Declares two verify-result operations with no shown implementation: one takes a raw message with
 * its mqName and headers, the other saves a VerifyResultResponse.
 */
package com.calnelor.elephant.image.core.facade.application.collect.verify;

import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;

import java.util.Map;

public interface VerifyFacade {
    void handleVerifyResult(String mqName, String message, Map<String, Object> headers);

    void saveVerifyResult(VerifyResultResponse verifyResult);
}
