/*
 * Spring-managed service bean that extends AbstractProcess. It takes a SaveLogisticsItemRequest
 * with no separate key and yields a CommonResponse whose payload is a List of Long values.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveLogisticsItemRequest;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 新增-板块内容表
 */
@Service
public class SaveLogisticsItemProcess extends AbstractProcess<SaveLogisticsItemRequest, List<Long>> {

    /**
     * Overrides the base class hook; the list payload type lets one call report several Long
     * values.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsItemRequest request) throws RuntimeException {
        return null;
    }
}
