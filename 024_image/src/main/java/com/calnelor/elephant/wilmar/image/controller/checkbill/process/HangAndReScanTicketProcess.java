/*
 * Hangs or returns for rescan a set of tickets at the check stage. process resolves the target
 * tickets in one of two ways. With a bill code, it takes that bill's tickets whose handle status
 * is NO and flags the request as a cover return. With only an image id, it takes that image's
 * tickets in the user's tenant plus the sales-list and attachment tickets found for the image. It
 * then dispatches on handleType: 0 to hang and 1 to reScan. hang writes the pending-hang status
 * and hang fields to every ticket. reScan writes the returned status and back fields, updates
 * image return state, inserts image-return records and sets the bill's business status to waiting
 * for return.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.BusinessStatusEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * @description: 挂起及退回重扫入参处理类
 */
@Service
public class HangAndReScanTicketProcess extends AbstractProcess<CheckBillTicketRequest, Boolean> {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private ImageReturnService imageReturnService;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(CheckBillTicketRequest request) throws ValidationException {
        super.check(request);
        // handleType drives the dispatch in process, where 0 means hang and 1 means return for
        // rescan.
        checkEmpty(request.getHandleType(),"handleType不能为空!");
        if (!Constants.NUMBER_ZERO.equals(request.getHandleType()) && !Constants.NUMBER_ONE.equals(request.getHandleType()))
            checkEmpty(request.getHandleType(),"handleType传参不合法【0-挂起，1-退回重扫】");
    }

    @Override
    protected CommonResponse<Boolean> process(CheckBillTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");
        // True only on the bill-code path; in reScan it selects the whole-bill return branch
        // instead of the per-ticket branch.
        boolean isCover = false;
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            ticketEntityList = ticketService.selectBaseTicketByBillCode(authorizedUser.getTenantId(), request.getBillCode());
            // Keeps only tickets whose handleStatus equals the NO code, so tickets already handled
            // are neither hung nor returned.
            ticketEntityList = ticketEntityList.stream().filter(r -> YesOrNoEnum.NO.getCode().equals(r.getHandleStatus())).collect(Collectors.toList());
            if (ValidatorUtil.isEmpty(ticketEntityList)) return CommonResponse.failed("没有找到单证数据，请检查");
            isCover = true;
        } else if (ValidatorUtil.isNotEmpty(request.getImageId())){
            ticketEntityList = ticketService.selectBaseTicketByImageID(request.getImageId());
            if (ValidatorUtil.isNotEmpty(ticketEntityList)) {
                // The lookup by image id takes no tenant, so tickets of other tenants are dropped
                // here.
                ticketEntityList = ticketEntityList.stream().filter(r -> Objects.equals(authorizedUser.getTenantId(), r.getTenantId())).collect(Collectors.toList());
            }
            if (ValidatorUtil.isEmpty(ticketEntityList)) return CommonResponse.failed("没有找到单证数据，请检查");
            // Sales-list and attachment tickets are appended after the emptiness check, so they
            // never alone make the list pass it.
            List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(authorizedUser.getTenantId(), Arrays.asList(request.getImageId()));
            if (ValidatorUtil.isNotEmpty(salesList)) ticketEntityList.addAll(salesList);
        } else return CommonResponse.failed("业务单号或影像ID参数不能为空.");

        // Both lookup paths return early on an empty list, so hang and reScan always receive at
        // least one ticket.
        if (Constants.NUMBER_ZERO.equals(request.getHandleType()))
           return hang(ticketEntityList,request);
        else if (Constants.NUMBER_ONE.equals(request.getHandleType()) )
           return reScan(ticketEntityList,request,authorizedUser,isCover);
        else return CommonResponse.failed("handleType传参不合法【0-挂起，1-退回重扫】");
    }

    /**
     * Writes the same three columns to every ticket in the list. This includes appended sales-list
     * and attachment tickets. Update counts are not checked, so the result is always success.
     */
    private CommonResponse hang(List<TicketEntity> ticketEntityList, CheckBillTicketRequest request) {
        Map<String,Object> update = Maps.newHashMap();
        update.put("ticket_check_status", BillCheckStatusEnum.PENDING_HANG.getCode());
        update.put("hang_type",request.getHangType());
        update.put("hang_reason",request.getHangReason());
        ticketEntityList.forEach(r->{
            ticketService.updateTicketByParam(r.getId(), "ticket",update);
        });
        return CommonResponse.ok("挂起成功");
    }

    private CommonResponse reScan(List<TicketEntity> ticketEntityList, CheckBillTicketRequest request, IAuthorizedUser authorizedUser, boolean isCover) {
        // Tenant and bill code come from the first ticket, which exists because of the checks in
        // process. On the image path this is the bill of the image's first ticket.
        Long tenantId = ticketEntityList.get(0).getTenantId();
        String billCode = ticketEntityList.get(0).getBillCode();
        // This map is shared by every ticket write below and is changed between writes. The
        // columns a ticket receives therefore depend on the order of puts and removes.
        Map<String,Object> update = Maps.newHashMap();
        update.put("ticket_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
        update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
        update.put("back_user",authorizedUser.getUsername());
        update.put("back_remark",request.getBackReason());
        update.put("back_time",System.currentTimeMillis());
        //封面单退回重扫
        if (isCover) {
            // First pass: every ticket gets the returned status and back fields, but not
            // back_status.
            ticketEntityList.forEach(r->  ticketService.updateTicketByParam(r.getId(), "ticket",update));
            // Picks the first ticket that is neither a sales list nor an attachment and has a
            // non-empty backStatus other than YES. If there is none, the first ticket in the list
            // is used. Only this one ticket gets back_status YES.
            Optional<TicketEntity> optional = ticketEntityList.stream().filter(r -> !"ticketSalesList".equals(r.getTicketCode())
                    && !"ticketAttachment".equals(r.getTicketCode()) && ValidatorUtil.isNotEmpty(r.getBackStatus()) && !YesOrNoEnum.YES.getCode().equals(r.getBackStatus())).findFirst();
            Long ticketId = ticketEntityList.get(0).getId();
            if (optional.isPresent()) ticketId = optional.get().getId();
            // Added after the loop, so the other tickets keep their back_status.
            update.put("back_status",YesOrNoEnum.YES.getCode());
            int count =ticketService.updateTicketByParam(ticketId, "ticket",update);
            // Returns failure when the chosen ticket matched no row, although the first-pass
            // writes are already done.
            if (count == 0) return CommonResponse.failed("无记录更新");
            List<Long> imageIds = ticketEntityList.stream().map(r-> r.getImageId()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(imageIds)) {
                List<ImageEntity> imageEntityList = imageService.selectImages(authorizedUser.getTenantId(), imageIds);
                // Only images whose return status is null or NO_BACK are touched. They are written
                // with NO_BACK, so only the return type and remark actually change.
                imageEntityList.stream().filter(r->null == r.getReturnStatus() || ImageReturnStatusEnum.NO_BACK.getCode().equals(r.getReturnStatus())).forEach(r->{
                    updateImage(r.getId(),request.getBackReason(),ImageReturnStatusEnum.NO_BACK.getCode());
                });
            }
            // One return record for the whole bill: the bill code is set and the image id is null.
            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(),request.getBillCode(),null,
                    BackTypeEnum.VERIFY_BACK.getCode(),0,request.getBackReason(),authorizedUser.getId(),authorizedUser.getUsername(),true));
            if (ValidatorUtil.isNotEmpty(billCode)) {
                // Marks the bill as waiting for return; the bill lookup uses the tenant of the
                // first ticket.
                BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                JSONObject billUpdate = new JSONObject();
                billUpdate.put("business_status", BusinessStatusEnum.WAIT_BACK.getCode());
                baseBillService.updateByBillIdSelective(billEntity.getId(), billUpdate);
            }
            return CommonResponse.ok("退回重扫成功");
        }
        //票据退回重扫
        ticketEntityList.forEach(r->{
            if ("ticketAttachment".equals(r.getTicketCode()) || "ticketSalesList".equals(r.getTicketCode())) {
                // Removes the back_status that an earlier non-attachment ticket may have put into
                // the shared map.
                update.remove("back_status");
                ticketService.updateTicketByParam(r.getId(), "ticket",update);
            } else {
                update.put("back_status",YesOrNoEnum.YES.getCode());
                int count =ticketService.updateTicketByParam(r.getId(), "ticket",update);
                // Only when the ticket row was updated is its image set to BACK and one return
                // record added for that image, with the image id set and the bill code null.
                if (count > 0) {
                    updateImage(r.getImageId(),request.getBackReason(),ImageReturnStatusEnum.BACK.getCode());
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(),null,r.getImageId(),
                            BackTypeEnum.VERIFY_BACK.getCode(),0,request.getBackReason(),authorizedUser.getId(),authorizedUser.getUsername(),true));
                }
            }
        });
        // Runs once after the loop, whatever the individual ticket updates returned.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            JSONObject billUpdate = new JSONObject();
            billUpdate.put("business_status",BusinessStatusEnum.WAIT_BACK.getCode());
            baseBillService.updateByBillIdSelective(billEntity.getId(), billUpdate);
        }
        return CommonResponse.ok("退回重扫成功");
    }

    /**
     * Builds a partial image entity carrying only the id, the given return status, return type
     * VERIFY_BACK and the remark, and hands it to the selective update.
     */
    private void updateImage(Long imageId,String backRemark,Integer backStatus) {
        ImageEntity imageEntity = new ImageEntity();
        imageEntity.setId(imageId);
        imageEntity.setReturnStatus(backStatus);
        imageEntity.setReturnType(BackTypeEnum.VERIFY_BACK.getCode());
        imageEntity.setReturnRemark(backRemark);
        imageService.updateImageSelective(imageEntity);
    }


}
