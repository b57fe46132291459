/*
 * Spring-managed service bean that extends AbstractProcess. It takes a SaveLogisticsRequest with
 * no separate key and yields a CommonResponse whose payload is a List of Long values.
 */
package com.calnelor.elephant.wilmar.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveLogisticsRequest;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 新增-板块表
 */
@Service
public class SaveLogisticsProcess extends AbstractProcess<SaveLogisticsRequest, List<Long>> {

    /**
     * Overrides the base class hook; the list payload type lets one call report several Long
     * values.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsRequest request) throws RuntimeException {
        return null;
    }
}
