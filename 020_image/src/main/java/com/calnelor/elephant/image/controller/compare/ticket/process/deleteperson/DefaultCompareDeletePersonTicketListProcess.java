package com.calnelor.elephant.image.controller.compare.ticket.process.deleteperson;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.ExtStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultCompareDeletePersonTicketListProcess extends AbstractProcess<DeleteTicketListRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareImageService imageService;

    /**
     * 入参检查
     *
     * @param request 入参
     * @throws ValidationException 入参验证异常
     */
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

    /**
     * 处理请求
     *
     * @param request 入参
     * @return 是否成功
     */
    @Override
    protected CommonResponse<Boolean> process(final DeleteTicketListRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // This pre-check is not scoped by tenant id. It only decides whether to continue; the
        // deletion below does its own selection.
        List<TicketEntity> entities = ticketService.selectTicketList(request.getTicketIds(), request.getTicketCode());
        if (ValidatorUtil.isEmpty(entities)) {
            return CommonResponse.failed("未查询到数据");
        }

        // The map must be non-null. Its "imageIds" and "ticketIds" entries may be null, and the
        // ValidatorUtil emptiness checks below handle that case.
        Map<String,List<Long>> resultMap = billImageTicketService.deleteTicketData(authorizedUser.getTenantId(), request.getTicketIds(), request.getTicketCode());
        List<Long> imageIds = resultMap.get("imageIds");
        List<Long> ticketIds = resultMap.get("ticketIds");

        if (ValidatorUtil.isEmpty(ticketIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        } else {
            if (ValidatorUtil.isNotEmpty(imageIds)) {
                List<Long> attachmentAndSalesImageId = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), imageIds)
                        .stream().map(BaseEntity::getId).collect(Collectors.toList());
                // This mutates the list held in the returned map, so that list must be mutable.
                imageIds.addAll(attachmentAndSalesImageId);
            }
        }

        boolean result = false;
        // Here empty image ids give the same "nothing operable" failure as empty ticket ids,
        // unlike the subclasses, which end with "no records" instead.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }
        result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), imageIds);
        if (result) {
            String message = "删除成功";
            // For example, 4 requested ids with 2 handled produce a partial-success message built
            // from 4 and 2.
            if (request.getTicketIds().size() != ticketIds.size()) {
                message = String.format("%d条记录成功删除%d条", request.getTicketIds().size(), ticketIds.size());
            }
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("无记录删除");
    }

    /**
     * Does nothing when deleteFlag is false or when no tickets match imageIds for the tenant.
     * Otherwise it updates each qualifying ticket one by one and syncs it.
     */
    private void personDeleteSend(Long tenantId, List<Long> imageIds, boolean deleteFlag){
        if(!deleteFlag){
            return;
        }
        //将删除的image id对应的 ticket状态 改为99
        List<TicketEntity> deleteList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if(ValidatorUtil.isEmpty(deleteList)){
            return;
        }
        Map<String, Object> update = Maps.newHashMap();
        // A single one-entry map is reused for every ticket, so each update sets only the ticket
        // status field.
        update.put(EntityMeta.Ticket.TICKET_STATUS.code(), ExtStatus._99.getCode());
        deleteList.forEach(item->{
            // A ticket qualifies if its commit status is present and differs from the code of
            // CommitStatus._0, or if its back status is present and equals the code of
            // BackStatus._1. Null statuses never qualify. Statuses are compared as strings through
            // toString.
            if((ValidatorUtil.isNotEmpty(item.getCommitStatus()) && !CommitStatus._0.getCode().equals(item.getCommitStatus().toString()))
                    || (ValidatorUtil.isNotEmpty(item.getBackStatus()) && BackStatus._1.getCode().equals(item.getBackStatus().toString()))){
                Integer count = ticketService.updateTicketByParam(item.getId(), item.getTicketCode(), update);
                // The sync runs only when the update changed at least one row, and it is keyed by
                // the ticket's image id rather than its ticket id.
                if(count>0){
                    billImageTicketService.syncTicket(tenantId, item.getImageId());
                }
            }
        });
    }

}
