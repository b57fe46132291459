/*
 * Spring-managed service bean that extends AbstractKeyProcess. It is keyed by Long, takes a
 * BaseRequest and yields a CommonResponse whose payload is a single LogisticsPostcodeDTO.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsPostcodeDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块邮编表详情
 */
@Service
public class GetLogisticsPostcodeDetailProcess extends AbstractKeyProcess<Long, BaseRequest, LogisticsPostcodeDTO> {

    /**
     * The Long key arrives separately from the BaseRequest. The declared RuntimeException is
     * unchecked, so callers need no try block for it.
     */
    @Override
    protected CommonResponse<LogisticsPostcodeDTO> process(Long id, BaseRequest request) throws RuntimeException {
        return null;
    }
}
