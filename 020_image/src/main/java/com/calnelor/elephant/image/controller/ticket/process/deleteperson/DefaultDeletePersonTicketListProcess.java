/*
 * Deletes a batch of personal tickets, chosen by id list and ticket code, together with their
 * images for the current tenant. check requires both inputs. process confirms the tickets exist,
 * then calls deleteTicketData, which returns the affected image and ticket ids. It adds the
 * related attachment and sales images, marks qualifying tickets with the deleted status and syncs
 * them in personDeleteSend, then deletes the images and tickets by image id. The response message
 * reports a partial result when fewer tickets were affected than requested.
 */
package com.calnelor.elephant.image.controller.ticket.process.deleteperson;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.ExtStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultDeletePersonTicketListProcess extends AbstractProcess<DeleteTicketListRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;
    @Autowired
    private TicketFacade ticketFacade;

    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        super.check(request);

        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }

    }

    @Override
    protected CommonResponse<Boolean> process(DeleteTicketListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // The existence check comes first, so a request matching nothing returns a failure without
        // calling the delete service.
        List<TicketEntity> entities = ticketService.selectTicketList(request.getTicketIds(), request.getTicketCode());
        if (ValidatorUtil.isEmpty(entities)) {
            return CommonResponse.failed("未查询到数据");
        }

        // The result is read by the fixed keys "imageIds" and "ticketIds"; an empty ticket list
        // means nothing could be operated on.
        Map<String, List<Long>> resultMap = billImageTicketService.deleteTicketData(authorizedUser.getTenantId(), request.getTicketIds(), request.getTicketCode());
        List<Long> imageIds=resultMap.get("imageIds");
        List<Long> ticketIds=resultMap.get("ticketIds");
        if (ValidatorUtil.isEmpty(ticketIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }
        if(ValidatorUtil.isNotEmpty(imageIds)){
            List<Long> attachmentAndSalesImageId = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), imageIds).stream()
                    .map(BaseEntity::getId).collect(Collectors.toList());
            // addAll changes the list from the result map in place, so that list must accept
            // additions.
            imageIds.addAll(attachmentAndSalesImageId);
        }

        if (ValidatorUtil.isEmpty(imageIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }

        // This runs before deleteImageAndTicketByImageIds, so its ticket lookup by image id sees
        // the tickets as they are before deletion.
        personDeleteSend(authorizedUser.getTenantId(),imageIds,true);
        boolean result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), imageIds);
        if (result) {
            String message = "删除成功";
            // For example, 5 requested ids with 3 tickets affected gives a message saying 3 of 5
            // records were deleted; equal counts give the plain success text.
            if (request.getTicketIds().size() != ticketIds.size()) {
                message = String.format("%d条记录成功删除%d条", request.getTicketIds().size(), ticketIds.size());
            }
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("无记录删除");
    }

    /**
     * Returns at once when deleteFlag is false; process always passes true. It collects tickets
     * whose commit status is not CommitStatus._0, or whose back status is BackStatus._1. It sets
     * their ticket status to ExtStatus._99 and then syncs their images.
     */
    private void personDeleteSend(Long tenantId, List<Long> imageIds, boolean deleteFlag) {
        if(!deleteFlag){
            return;
        }
        List<TicketEntity> deleteList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if(ValidatorUtil.isEmpty(deleteList)){
            return;
        }
        Map<String, Object> update = Maps.newHashMap();
        update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatus._99.getCode());
        List<Long> ticketIds = new ArrayList<>();
        List<Long> syncImageIds = new ArrayList<>();

        deleteList.forEach(item->{
            // A null commitStatus or backStatus makes that half of the condition false rather than
            // throwing.
            if((ValidatorUtil.isNotEmpty(item.getCommitStatus())
                    && !CommitStatus._0.getCode().equals(item.getCommitStatus().toString()))
                ||(ValidatorUtil.isNotEmpty(item.getBackStatus())
                    && BackStatus._1.getCode().equals(item.getBackStatus().toString()))){
                ticketIds.add(item.getId());
                syncImageIds.add(item.getImageId());
            }
        });

        // One shared update map sets the same status on every collected ticket id.
        ticketFacade.updateMulti(ticketIds, update, EntityMeta.Ticket.code());
        //只要更新删除标识就需要同步
        billImageTicketService.syncTicket(tenantId, syncImageIds, false);
    }

}
