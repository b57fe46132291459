/*
 * Spring-managed service bean that extends AbstractProcess. It takes an UpdateLogisticsRequest
 * with no separate key and yields a CommonResponse carrying a Boolean.
 */
package com.calnelor.elephant.wilmar.image.controller.logistics.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.UpdateLogisticsRequest;

import org.springframework.stereotype.Service;

/**
 * 修改-板块表
 */
@Service
public class UpdateLogisticsProcess extends AbstractProcess<UpdateLogisticsRequest, Boolean> {

    /**
     * The hook gets no key argument, so any identifier would have to sit inside the request
     * object.
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsRequest request) throws RuntimeException {
        return null;
    }
}
