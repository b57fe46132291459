/*
 * Spring-managed service bean that extends AbstractKeyProcess. It is keyed by Long, takes a
 * BaseRequest and yields a CommonResponse whose payload is a single LogisticsItemDTO.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsItemDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块内容表详情
 */
@Service
public class GetLogisticsItemDetailProcess extends AbstractKeyProcess<Long, BaseRequest, LogisticsItemDTO> {

    /**
     * The Long key arrives separately from the BaseRequest. The declared RuntimeException is
     * unchecked, so callers need not catch it.
     */
    @Override
    protected CommonResponse<LogisticsItemDTO> process(Long id, BaseRequest request) throws RuntimeException {
        return null;
    }
}
