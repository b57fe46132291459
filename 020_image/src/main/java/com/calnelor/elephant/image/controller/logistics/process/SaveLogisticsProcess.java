/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * SaveLogisticsRequest and is typed to answer with a CommonResponse carrying a list of Long
 * values.
 */
package com.calnelor.elephant.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveLogisticsRequest;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SaveLogisticsProcess extends AbstractProcess<SaveLogisticsRequest, List<Long>>{
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsRequest request) throws RuntimeException {
        return null;
    }
}
