/*
 * Registers a Spring service on the AbstractKeyProcess base, whose process hook takes a Long key
 * and a plain BaseRequest as separate arguments and is typed to answer with a CommonResponse
 * carrying one LogisticsItemDTO.
 */
package com.calnelor.elephant.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.LogisticsItemDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsItemDetailProcess extends AbstractKeyProcess<Long, BaseRequest,LogisticsItemDTO> {
    @Override
    protected CommonResponse<LogisticsItemDTO> process(Long aLong, BaseRequest request) throws RuntimeException {
        return null;
    }
}
