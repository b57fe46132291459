/*
 * Registers a Spring service on the AbstractKeyProcess base, whose type arguments fix a Long key,
 * a plain BaseRequest and a Boolean payload for the CommonResponse its process hook returns.
 */
package com.calnelor.elephant.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import org.springframework.stereotype.Service;

@Service
public class DeleteLogisticsPostcodeProcess extends AbstractKeyProcess<Long, BaseRequest,Boolean> {
    @Override
    protected CommonResponse<Boolean> process(Long aLong, BaseRequest request) throws RuntimeException {
        return null;
    }
}
