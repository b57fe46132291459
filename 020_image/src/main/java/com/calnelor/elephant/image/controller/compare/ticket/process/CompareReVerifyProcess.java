/*
 * Loads every ticket of the tenant that the ticket service reports as verify-failed. It runs the
 * send-verify process for each one in turn and answers with how many of those runs returned OK.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ReVerifyRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 重新验真: sends every ticket of the tenant whose verification failed for verification again;
 * answers how many were sent.
 */
@Service
public class CompareReVerifyProcess extends AbstractProcess<ReVerifyRequest, Integer> {

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareSendVerifyProcess sendVerifyProcess;

    @Override
    protected CommonResponse<Integer> process(ReVerifyRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        int sent = 0;
        for (TicketEntity ticket : ticketService.selectVerifyFailedTicket(tenantId)) {
            // Only the ticket id is set on the request; everything else is left to the send-verify
            // process.
            SendVerifyRequest sendVerifyRequest = new SendVerifyRequest();
            sendVerifyRequest.setTicketId(ticket.getId());
            // A non-OK response is not counted and does not stop the loop. With no failed tickets
            // the answer is 0.
            if (CommonResponse.OK.equals(sendVerifyProcess.execute(sendVerifyRequest).getCode())) {
                sent++;
            }
        }
        return CommonResponse.ok("成功", sent);
    }
}
