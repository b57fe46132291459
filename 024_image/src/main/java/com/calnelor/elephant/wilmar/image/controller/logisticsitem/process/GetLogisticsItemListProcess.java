/*
 * Spring-managed service bean that extends AbstractProcess, which has no separate key argument.
 * All input comes in the GetLogisticsItemListRequest, and the payload is a ListResult of
 * LogisticsItemDTO wrapped in a CommonResponse.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.model.GetLogisticsItemListRequest;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsItemDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块内容表列表
 */
@Service
public class GetLogisticsItemListProcess extends AbstractProcess<GetLogisticsItemListRequest, ListResult<LogisticsItemDTO>> {

    /**
     * Overrides the base class hook. The result nests CommonResponse around ListResult around the
     * item DTO type.
     */
    @Override
    protected CommonResponse<ListResult<LogisticsItemDTO>> process(GetLogisticsItemListRequest request) throws RuntimeException {
        return null;
    }
}
