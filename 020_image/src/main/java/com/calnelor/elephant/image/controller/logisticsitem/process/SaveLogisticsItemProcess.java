/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * SaveLogisticsItemRequest and is typed to answer with a CommonResponse carrying a list of Long
 * values.
 */
package com.calnelor.elephant.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveLogisticsItemRequest;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SaveLogisticsItemProcess extends AbstractProcess<SaveLogisticsItemRequest, List<Long>>{
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsItemRequest request) throws RuntimeException {
        return null;
    }
}
