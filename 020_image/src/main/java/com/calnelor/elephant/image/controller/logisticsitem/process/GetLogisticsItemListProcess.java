/*
 * Registers a Spring service on the single-argument AbstractProcess base, so the whole
 * GetLogisticsItemListRequest arrives as one object with no separate key, and the hook is typed to
 * answer with a CommonResponse wrapping a ListResult of LogisticsItemDTO entries.
 */
package com.calnelor.elephant.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetLogisticsItemListRequest;
import com.calnelor.elephant.image.client.model.LogisticsItemDTO;

import org.springframework.stereotype.Service;

@Service
public class GetLogisticsItemListProcess extends AbstractProcess<GetLogisticsItemListRequest, ListResult<LogisticsItemDTO>> {
    @Override
    protected CommonResponse<ListResult<LogisticsItemDTO>> process(GetLogisticsItemListRequest request) throws RuntimeException {
        return null;
    }
}
