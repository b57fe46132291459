/*
 * Loads the tickets for the given IDs in the caller's tenant. It then builds a commit DTO from
 * them and the logged-in user's identity, hands it to commitCancel, and answers the facade's
 * response DTO.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SubmitCancelRequest;
import com.calnelor.elephant.image.core.facade.application.calculate.commit.TicketCommitFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.dto.commit.SubmitCancelResponseDto;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 发票撤销: takes back the submission of the given tickets. */
@Service
public class SubmitCancelProcess extends AbstractProcess<SubmitCancelRequest, SubmitCancelResponseDto> {

    @Autowired
    private TicketFacade ticketFacade;

    @Autowired
    private TicketCommitFacade ticketCommitFacade;

    @Override
    protected void check(SubmitCancelRequest request) throws ValidationException {
        // A null or empty ID list means no invoice was selected, and the request is rejected.
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("请先勾选发票");
        }
    }

    @Override
    protected CommonResponse<SubmitCancelResponseDto> process(SubmitCancelRequest request) throws RuntimeException {
        // The user is read once and used both to scope the ticket lookup and to fill the DTO's
        // tenant, ID, code and name.
        IAuthorizedUser user = UserInfoHolder.get();
        // The facade receives loaded ticket entities, not raw IDs, so the lookup runs before the
        // cancel.
        return CommonResponse.ok("成功", ticketCommitFacade.commitCancel(TicketCommitDto.builder()
                .tenantId(user.getTenantId()).userId(user.getId()).userCode(user.getUserCode()).userName(user.getUsername())
                .ticketList(ticketFacade.selectTicketListByIds(user.getTenantId(), request.getTicketIds()))
                .build()));
    }
}
