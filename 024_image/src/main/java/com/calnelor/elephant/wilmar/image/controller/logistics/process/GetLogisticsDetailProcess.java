/*
 * Spring-managed service bean that extends AbstractKeyProcess. It is keyed by Long, takes a
 * BaseRequest and yields a CommonResponse whose payload is a single LogisticsDTO.
 */
package com.calnelor.elephant.wilmar.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块表详情
 */
@Service
public class GetLogisticsDetailProcess extends AbstractKeyProcess<Long, BaseRequest, LogisticsDTO> {

    /**
     * The Long key arrives separately from the BaseRequest. RuntimeException is unchecked, so
     * callers need no try block for it.
     */
    @Override
    protected CommonResponse<LogisticsDTO> process(Long id, BaseRequest request) throws RuntimeException {
        return null;
    }
}
