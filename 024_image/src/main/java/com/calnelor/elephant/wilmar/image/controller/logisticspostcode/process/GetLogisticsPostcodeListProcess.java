/*
 * Spring-managed service bean that extends AbstractProcess, which has no separate key argument.
 * All input comes in the GetLogisticsPostcodeListRequest, and the payload is a ListResult of
 * LogisticsPostcodeDTO wrapped in a CommonResponse.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.model.GetLogisticsPostcodeListRequest;
import com.calnelor.elephant.wilmar.image.client.model.LogisticsPostcodeDTO;

import org.springframework.stereotype.Service;

/**
 * 查询-板块邮编表列表
 */
@Service
public class GetLogisticsPostcodeListProcess extends AbstractProcess<GetLogisticsPostcodeListRequest, ListResult<LogisticsPostcodeDTO>> {

    /**
     * Overrides the base class hook. The result nests CommonResponse around ListResult around the
     * postcode DTO type.
     */
    @Override
    protected CommonResponse<ListResult<LogisticsPostcodeDTO>> process(GetLogisticsPostcodeListRequest request) throws RuntimeException {
        return null;
    }
}
