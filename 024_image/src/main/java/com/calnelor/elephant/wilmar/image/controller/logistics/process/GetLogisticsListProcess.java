/*
 * Spring-managed service bean that extends AbstractProcess, which has no separate key argument.
 * All input comes in the GetLogisticsListRequest, and the payload is a ListResult of LogisticsDTO
 * inside a CommonResponse.
 */
package com.calnelor.elephant.wilmar.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.model.GetLogisticsListRequest;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块表列表
 */
@Service
public class GetLogisticsListProcess extends AbstractProcess<GetLogisticsListRequest, ListResult<LogisticsDTO>> {

    /**
     * Overrides the base class hook. The result nests two generic wrappers: CommonResponse around
     * ListResult around the DTO type.
     */
    @Override
    protected CommonResponse<ListResult<LogisticsDTO>> process(GetLogisticsListRequest request) throws RuntimeException {
        return null;
    }
}
