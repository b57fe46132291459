/*
 * Spring-managed service bean that extends AbstractProcess. It takes an UpdateLogisticsItemRequest
 * with no separate key and yields a CommonResponse carrying a Boolean.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticsitem.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.UpdateLogisticsItemRequest;

import org.springframework.stereotype.Service;

/**
 * 修改-板块内容表
 */
@Service
public class UpdateLogisticsItemProcess extends AbstractProcess<UpdateLogisticsItemRequest, Boolean> {

    /**
     * The hook gets no key argument, so any identifier would have to travel inside the request
     * object.
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsItemRequest request) throws RuntimeException {
        return null;
    }
}
