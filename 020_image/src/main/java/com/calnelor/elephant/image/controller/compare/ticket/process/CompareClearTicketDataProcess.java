/*
 * Deletes the ticket rows tied to a set of image ids, limited to the caller's tenant, through
 * CompareTicketService. check refuses a request without image ids. process then selects the
 * matching tickets by tenant and image ids, keeps only their ids and deletes them, and answers
 * with the count that the delete returns.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 清除单证结构数据: the ticket rows of the images in the user's tenant are deleted, the images stay.
 */
@Service
public class CompareClearTicketDataProcess extends AbstractProcess<ClearTicketDataRequest, Integer> {

    @Autowired
    private CompareTicketService ticketService;

    @Override
    protected void check(ClearTicketDataRequest request) throws ValidationException {
        super.check(request);
        // A null or empty id list stops the request here, before any lookup runs.
        if (ValidatorUtil.isEmpty(request.getImageIds())) {
            throw new ValidationException("影像ID集合【imageIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Integer> process(ClearTicketDataRequest request) throws RuntimeException {
        // The tenant comes from the logged-in user and not from the request, so image ids of
        // another tenant select no rows and none of that tenant's tickets are deleted.
        List<Long> ticketIds = ticketService.selectBaseTicketByImageIds(UserInfoHolder.get().getTenantId(), request.getImageIds())
                .stream().map(TicketEntity::getId).collect(Collectors.toList());
        // The result is the count from deleteBaseTicketByIds, for example 3 when three ticket rows
        // matched the images.
        return CommonResponse.ok("清除成功", ticketService.deleteBaseTicketByIds(ticketIds));
    }
}
