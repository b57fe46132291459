/*
 * Batch-deletes tickets from the public ticket pool together with their images. Tickets are loaded
 * by id and kept only if they belong to the caller's tenant. If none remain, or any remaining
 * ticket is hooked to a bill, nothing is deleted. Otherwise the ticket rows are removed first and
 * then their images.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 批量删除公共单证池数据: deletes the tickets with their images; a ticket hooked to a bill is not in
 * the pool and stops the delete.
 */
@Service
public class CompareDeletePublicTicketListProcess extends AbstractProcess<DeleteTicketListRequest, Boolean> {

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareImageService imageService;

    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(DeleteTicketListRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        // Rows of another tenant are dropped and ids that match nothing are skipped silently. With
        // ids [1,2,3], where 3 belongs to another tenant, only 1 and 2 go on.
        List<TicketEntity> tickets = ticketService.selectBaseTicket(tenantId, request.getTicketIds()).stream()
                .filter(ticket -> tenantId.equals(ticket.getTenantId())).collect(Collectors.toList());
        if (tickets.isEmpty()) {
            return CommonResponse.failed("没有找到可操作的数据");
        }
        // A single hooked ticket fails the whole batch, and this happens before any delete.
        if (tickets.stream().anyMatch(ticket -> YesOrNoEnum.YES.getCode().equals(ticket.getIsHooked()))) {
            return CommonResponse.failed("已挂接单据的单证不能删除");
        }
        ticketService.deleteBaseTicketByIds(tickets.stream().map(TicketEntity::getId).collect(Collectors.toList()));
        // Images are deleted by each kept ticket's imageId, scoped to the same tenant.
        imageService.deleteImages(tenantId, tickets.stream().map(TicketEntity::getImageId).collect(Collectors.toList()));
        return CommonResponse.ok("删除成功", true);
    }
}
