/*
 * Saves the labels of one ticket detail. check first runs ValidateUtils.validate on the request.
 * If label ids are given, check then asks the label service how many of them it counts for the
 * caller's tenant and compares that count with the list size through ValidateUtils.checkArgument.
 * process passes the detail code, the ids and the label ids to the facade and answers TRUE.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveTicketDetailLabelsRequest;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketDetailFacade;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存标签
 */
@Dispatch(isDefault = true)
@Service
public class DetailSaveLabelsProcess extends AbstractProcess<SaveTicketDetailLabelsRequest, Boolean> {

    @Autowired
    private SystemLabelService systemLabelService;

    @Autowired
    private TicketDetailFacade ticketDetailFacade;

    @Override
    protected void check(SaveTicketDetailLabelsRequest request) throws ValidationException {

        ValidateUtils.validate(request);
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // A null or empty label list skips the tenant lookup entirely, so such a request reaches
        // process with no label check at all.
        if (CollectionUtils.isNotEmpty(request.getLabelIdList())) {
            // The tenant id comes from the logged-in user, not from the request, so the labels are
            // counted only within the caller's tenant.
            int count = systemLabelService.countLabel(authorizedUser.getTenantId(), request.getLabelIdList());
            ValidateUtils.checkArgument(count != request.getLabelIdList().size(), "存在非当前租户的无效标签");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SaveTicketDetailLabelsRequest request) throws RuntimeException {

        // The answer is TRUE whenever saveLabels returns normally; any failure reaches the caller
        // only as an exception from the facade.
        ticketDetailFacade.saveLabels(request.getTicketDetailCode(), request.getIds(), request.getLabelIdList());
        return CommonResponse.ok("成功", Boolean.TRUE);
    }
}
