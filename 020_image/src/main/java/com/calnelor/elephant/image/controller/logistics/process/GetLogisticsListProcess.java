/*
 * Registers a Spring service on the single-argument AbstractProcess base, so the whole
 * GetLogisticsListRequest arrives as one object with no separate key, and the hook is typed to
 * answer with a CommonResponse wrapping a ListResult of LogisticsDTO entries.
 */
package com.calnelor.elephant.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetLogisticsListRequest;
import com.calnelor.elephant.image.client.model.LogisticsDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsListProcess extends AbstractProcess<GetLogisticsListRequest, ListResult<LogisticsDTO>> {
    @Override
    protected CommonResponse<ListResult<LogisticsDTO>> process(GetLogisticsListRequest request) throws RuntimeException {
        return null;
    }
}
