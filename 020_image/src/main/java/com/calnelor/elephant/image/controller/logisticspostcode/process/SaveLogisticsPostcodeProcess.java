/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * SaveLogisticsPostcodeRequest as its only argument and is typed to answer with a CommonResponse
 * carrying a list of Long values.
 */
package com.calnelor.elephant.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveLogisticsPostcodeRequest;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SaveLogisticsPostcodeProcess extends AbstractProcess<SaveLogisticsPostcodeRequest, List<Long>>{
    @Override
    protected CommonResponse<List<Long>> process(SaveLogisticsPostcodeRequest request) throws RuntimeException {
        return null;
    }
}
