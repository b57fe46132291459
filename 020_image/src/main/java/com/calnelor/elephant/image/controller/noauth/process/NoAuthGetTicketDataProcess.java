/*
 * Has no logic of its own: the request goes unchanged to GetTicketDataProcess, so the ticketId
 * rule and the two-step lookup there apply, and its response, success or failure, is answered as
 * it stands.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.controller.ticket.process.GetTicketDataProcess;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取发票数据（非鉴权）：调阅凭证的租户下的单证数据
 */
@Service
public class NoAuthGetTicketDataProcess extends AbstractProcess<GetTicketDataRequest, Map<String, Object>> {

    @Autowired
    private GetTicketDataProcess getTicketDataProcess;

    @Override
    protected CommonResponse<Map<String, Object>> process(GetTicketDataRequest request) throws RuntimeException {
        // No check is overridden here; the ticketId requirement lives in the delegate.
        return getTicketDataProcess.execute(request);
    }
}
