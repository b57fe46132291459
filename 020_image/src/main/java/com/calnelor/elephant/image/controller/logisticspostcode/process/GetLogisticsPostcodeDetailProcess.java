/*
 * Registers a Spring service on the AbstractKeyProcess base, whose process hook takes a Long key
 * and a plain BaseRequest as separate arguments and is typed to answer with a CommonResponse
 * carrying one LogisticsPostcodeDTO.
 */
package com.calnelor.elephant.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.LogisticsPostcodeDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsPostcodeDetailProcess extends AbstractKeyProcess<Long, BaseRequest,LogisticsPostcodeDTO> {
    @Override
    protected CommonResponse<LogisticsPostcodeDTO> process(Long aLong, BaseRequest request) throws RuntimeException {
        return null;
    }
}
