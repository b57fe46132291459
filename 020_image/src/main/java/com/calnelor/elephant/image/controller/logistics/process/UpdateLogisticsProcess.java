/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * UpdateLogisticsRequest and is typed to answer with a CommonResponse carrying a Boolean.
 */
package com.calnelor.elephant.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateLogisticsRequest;

import org.springframework.stereotype.Service;

@Service
public class UpdateLogisticsProcess extends AbstractProcess<UpdateLogisticsRequest, Boolean> {
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsRequest request) throws RuntimeException {
        return null;
    }
}
