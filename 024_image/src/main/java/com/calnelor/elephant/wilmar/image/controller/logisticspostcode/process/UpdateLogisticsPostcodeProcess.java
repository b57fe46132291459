/*
 * Spring-managed service bean that extends AbstractProcess. It takes an
 * UpdateLogisticsPostcodeRequest with no separate key and yields a CommonResponse carrying a
 * Boolean.
 */
package com.calnelor.elephant.wilmar.image.controller.logisticspostcode.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.UpdateLogisticsPostcodeRequest;

import org.springframework.stereotype.Service;

/**
 * 修改-板块邮编表
 */
@Service
public class UpdateLogisticsPostcodeProcess extends AbstractProcess<UpdateLogisticsPostcodeRequest, Boolean> {

    /**
     * The hook gets no key argument, so any identifier would have to travel inside the request
     * object itself.
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateLogisticsPostcodeRequest request) throws RuntimeException {
        return null;
    }
}
