/*
 * check requires ticket IDs and confirms by a count that every given label belongs to the caller's
 * tenant. process then passes the IDs and the label list to the facade's saveLabels and answers
 * its integer.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveTicketLabelsRequest;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存单证标签: the tickets get exactly the given labels (none clears them); every label must be one
 * of the tenant's.
 */
@Dispatch(isDefault = true)
@Service
public class TicketSaveLabelsProcess extends AbstractProcess<SaveTicketLabelsRequest, Integer> {

    @Autowired
    private SystemLabelService systemLabelService;

    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected void check(SaveTicketLabelsRequest request) throws ValidationException {
        // Each checkArgument call pairs the failing condition with its message; here the failing
        // case is an empty ID list.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(request.getIds()), "单证ID【ids】不能为空");
        // A null or empty label list skips the tenant check and goes to the facade as it is.
        if (CollectionUtils.isNotEmpty(request.getLabelIdList())) {
            int count = systemLabelService.countLabel(UserInfoHolder.get().getTenantId(), request.getLabelIdList());
            // The labels found for the tenant must number as many as were given. Example: labels
            // [5, 6, 7] where the tenant has only 5 and 6 gives a count of 2 against a size of 3,
            // so the request is rejected.
            ValidateUtils.checkArgument(count != request.getLabelIdList().size(), "存在非当前租户的无效标签");
        }
    }

    @Override
    protected CommonResponse<Integer> process(SaveTicketLabelsRequest request) throws RuntimeException {
        return CommonResponse.ok("成功", ticketFacade.saveLabels(request.getIds(), request.getLabelIdList()));
    }
}
