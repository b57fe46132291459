/*
 * Requires a non-empty list of ticket IDs and hands it to the facade's pdfVerifyPass, answering
 * the integer it returns.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BatchTicketRequest;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 批量通过验签: marks the tickets' signature check as passed. */
@Service
public class PDFVerifyPassProcess extends AbstractProcess<BatchTicketRequest, Integer> {

    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected void check(BatchTicketRequest request) throws ValidationException {
        // A null or empty list is rejected before the facade is reached.
        if (ValidatorUtil.isEmpty(request.getIds())) {
            throw new ValidationException("单证ID集合【ids】不能为空");
        }
    }

    @Override
    protected CommonResponse<Integer> process(BatchTicketRequest request) throws RuntimeException {
        // The facade's integer is passed through unchanged under the success message.
        return CommonResponse.ok("成功", ticketFacade.pdfVerifyPass(request.getIds()));
    }
}
