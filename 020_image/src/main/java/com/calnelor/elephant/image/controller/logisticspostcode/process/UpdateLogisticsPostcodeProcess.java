/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * UpdateLogisticsPostcodeRequest as its only argument and is typed to answer with a CommonResponse
 * carrying a single Boolean.
 */
package com.calnelor.elephant.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateLogisticsPostcodeRequest;

import org.springframework.stereotype.Service;

@Service
public class UpdateLogisticsPostcodeProcess extends AbstractProcess<UpdateLogisticsPostcodeRequest, Boolean> {
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsPostcodeRequest request) throws RuntimeException {
        return null;
    }
}
