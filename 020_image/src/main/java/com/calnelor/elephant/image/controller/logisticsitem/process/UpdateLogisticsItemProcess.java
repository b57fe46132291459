/*
 * Registers a Spring service on the AbstractProcess base, whose process hook takes one
 * UpdateLogisticsItemRequest and is typed to answer with a CommonResponse carrying a single
 * Boolean.
 */
package com.calnelor.elephant.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateLogisticsItemRequest;

import org.springframework.stereotype.Service;

@Service
public class UpdateLogisticsItemProcess extends AbstractProcess<UpdateLogisticsItemRequest, Boolean> {
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsItemRequest request) throws RuntimeException {
        return null;
    }
}
