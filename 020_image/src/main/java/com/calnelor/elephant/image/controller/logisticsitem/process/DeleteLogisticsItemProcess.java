/*
 * Registers a Spring service on the AbstractKeyProcess base, whose type arguments fix a Long key,
 * a plain BaseRequest and a Boolean payload for the returned CommonResponse.
 */
package com.calnelor.elephant.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import org.springframework.stereotype.Service;

@Service
public class DeleteLogisticsItemProcess extends AbstractKeyProcess<Long, BaseRequest,Boolean> {
    @Override
    protected CommonResponse<Boolean> process(Long aLong, BaseRequest request) throws RuntimeException {
        return null;
    }
}
