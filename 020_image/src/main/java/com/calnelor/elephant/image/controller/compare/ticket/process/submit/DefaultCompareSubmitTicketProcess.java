/*
 * Submits the tickets of the selected images from the personal ticket pool in two steps. It first
 * runs the pre-submit check process and stops if that check fails or lists any occupied invoice.
 * Otherwise it commits the tickets of the given images through the commit facade under the current
 * user. The response carries the check's result set, which is empty whenever the commit runs.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process.submit;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;
import com.calnelor.elephant.image.core.facade.application.calculate.commit.TicketCommitFacade;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitDto;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitFailDto;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Set;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 个人单证池发票提交: the pre-submit check first (an invoice another system already holds stops the
 * submit and is listed), then the tickets of the images are committed.
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareSubmitTicketProcess extends AbstractProcess<SubmitTicketRequest, Set<TicketCommitFailDto>> {

    @Autowired
    private CompareSubmitCheckProcess submitCheckProcess;

    @Autowired
    private TicketCommitFacade ticketCommitFacade;

    @Override
    protected void check(SubmitTicketRequest request) throws ValidationException {
        // Only emptiness is tested here; the 200-image limit and the missing-user test are in the
        // check process called next.
        checkEmpty(request.getImageIds(), "请先勾选发票");
    }

    @Override
    protected CommonResponse<Set<TicketCommitFailDto>> process(SubmitTicketRequest request) throws RuntimeException {
        CommonResponse<Set<TicketCommitFailDto>> checked = submitCheckProcess.execute(request);
        // A non-OK check response, or one listing any invoice, is returned unchanged, so nothing
        // is committed for any image in the request.
        if (!CommonResponse.OK.equals(checked.getCode()) || CollectionUtils.isNotEmpty(checked.getResult())) {
            return checked;
        }
        IAuthorizedUser user = UserInfoHolder.get();
        // The commit covers every image id in the request, not only the invoice and vehicle
        // tickets the check looked at. The user's id, code and name go with it, along with the
        // CompareTicket and CompareImage entity codes.
        ticketCommitFacade.commitTicket(TicketCommitDto.builder()
                .tenantId(user.getTenantId()).userId(user.getId()).userCode(user.getUserCode()).userName(user.getUsername())
                .imageIds(request.getImageIds())
                .ticketEntityCode(EntityMeta.CompareTicket.code()).imageEntityCode(EntityMeta.CompareImage.code())
                .build());
        return CommonResponse.ok("提交发票成功", checked.getResult());
    }
}
