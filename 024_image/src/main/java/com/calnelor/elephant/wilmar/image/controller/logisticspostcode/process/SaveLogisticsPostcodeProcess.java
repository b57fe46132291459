/*
 * Spring-managed service bean that extends AbstractProcess. It takes a
 * SaveLogisticsPostcodeRequest with no separate key and yields a CommonResponse whose payload is a
 * List of Long values.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveLogisticsPostcodeRequest;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 新增-板块邮编表
 */
@Service
public class SaveLogisticsPostcodeProcess extends AbstractProcess<SaveLogisticsPostcodeRequest, List<Long>> {

    /**
     * Overrides the base class hook; the list payload type lets one call report several Long
     * values at once.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsPostcodeRequest request) throws RuntimeException {
        return null;
    }
}
