/*
 * Spring-managed service bean that extends AbstractKeyProcess. It binds the key to Long, the
 * request to BaseRequest and the response payload to Boolean.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import org.springframework.stereotype.Service;

/**
 * 删除-板块邮编表
 */
@Service
public class DeleteLogisticsPostcodeProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    /**
     * Overrides the base class hook, which receives the Long key as its own argument next to the
     * BaseRequest.
     */
    @Override
    protected CommonResponse<Boolean> process(Long id, BaseRequest request) throws RuntimeException {
        return null;
    }
}
