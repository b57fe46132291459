/*
 * Registers a Spring service on the single-argument AbstractProcess base, so the whole
 * GetLogisticsPostcodeListRequest arrives as one object with no separate key, and the hook is
 * typed to answer with a CommonResponse wrapping a ListResult of LogisticsPostcodeDTO entries.
 */
package com.calnelor.elephant.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetLogisticsPostcodeListRequest;
import com.calnelor.elephant.image.client.model.LogisticsPostcodeDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsPostcodeListProcess extends AbstractProcess<GetLogisticsPostcodeListRequest, ListResult<LogisticsPostcodeDTO>> {
    @Override
    protected CommonResponse<ListResult<LogisticsPostcodeDTO>> process(GetLogisticsPostcodeListRequest request) throws RuntimeException {
        return null;
    }
}
