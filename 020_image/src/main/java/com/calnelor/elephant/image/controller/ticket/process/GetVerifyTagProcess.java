/*
 * Requires a ticket ID, then answers the facade's verify-result tag for that ticket.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetVerifyTagRequest;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 获取验真结果标识: whether the ticket's verification result is in (no result is awaited). */
@Service
public class GetVerifyTagProcess extends AbstractProcess<GetVerifyTagRequest, Boolean> {

    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected void check(GetVerifyTagRequest request) throws ValidationException {
        // The ticket ID is the only requirement; this check does not call super.check.
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(GetVerifyTagRequest request) throws RuntimeException {
        // The tag is answered as is under a success message, so false is a normal answer and not
        // an error response.
        return CommonResponse.ok("成功", ticketFacade.getVerifyResultTag(request.getTicketId()));
    }
}
