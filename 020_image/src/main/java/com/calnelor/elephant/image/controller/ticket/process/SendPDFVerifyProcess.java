/*
 * Loads the ticket as a generic field map through the entity service. It then hands the whole map
 * to the facade's pdfVerify and answers the string that pdfVerify returns.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 发送验签: checks the signature of the ticket's PDF or OFD source file; answers the outcome. */
@Service
public class SendPDFVerifyProcess extends AbstractProcess<SendVerifyRequest, String> {

    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    protected void check(SendVerifyRequest request) throws ValidationException {
        // The ticket ID is the only requirement here.
        if (ValidatorUtil.isEmpty(request.getTicketId())) {
            throw new ValidationException("单证ID【ticketId】不能为空");
        }
    }

    @Override
    protected CommonResponse<String> process(SendVerifyRequest request) throws RuntimeException {
        // The facade takes the raw field map, so the ticket is read by entity code and ID rather
        // than as a typed entity.
        Map<String, Object> ticket = entityService.findOne(EntityMeta.Ticket.code(), request.getTicketId());
        // A null or empty map ends with "单证不存在" and the facade is never called.
        if (ValidatorUtil.isEmpty(ticket)) {
            return CommonResponse.failed("单证不存在");
        }
        return CommonResponse.ok("成功", ticketFacade.pdfVerify(ticket));
    }
}
