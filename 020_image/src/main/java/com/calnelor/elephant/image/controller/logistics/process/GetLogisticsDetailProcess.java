/*
 * Registers a Spring service on the AbstractKeyProcess base, whose process hook takes a Long key
 * and a plain BaseRequest separately and is typed to answer with a CommonResponse carrying one
 * LogisticsDTO.
 */
package com.calnelor.elephant.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.LogisticsDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsDetailProcess extends AbstractKeyProcess<Long, BaseRequest,LogisticsDTO> {
    @Override
    protected CommonResponse<LogisticsDTO> process(Long aLong, BaseRequest request) throws RuntimeException {
        return null;
    }
}
