/*
 * Asks for one ticket to be recalculated by passing its id and code, under the current user's
 * tenant code, to the compare service's ticket message sender.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 重算单证: sends the ticket to be checked again, as a saved ticket is. */
@Service
public class CompareReCheckTicketProcess extends AbstractProcess<ReCheckTicketRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(ReCheckTicketRequest request) throws ValidationException {
        // Only ticketId and ticketCode are tested here, without calling the base check, and either
        // one being empty rejects the request.
        if (ValidatorUtil.isEmpty(request.getTicketId()) || ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证ID【ticketId】和单证类型【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ReCheckTicketRequest request) throws RuntimeException {
        // The tenant code, not the tenant id, goes with the message, and 重算单证 is passed as the
        // fourth argument. The answer is true whenever the call returns without throwing.
        billImageTicketService.sendTicketMq(UserInfoHolder.get().getTenantCode(), request.getTicketId(), request.getTicketCode(), "重算单证");
        return CommonResponse.ok("成功", true);
    }
}
