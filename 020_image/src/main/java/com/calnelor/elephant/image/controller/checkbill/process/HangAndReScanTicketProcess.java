/*
 * Hangs or returns for rescan the tickets behind either a bill code or a single image id;
 * handleType 0 means hang and 1 means return. process first gathers the target tickets. By bill
 * code, it keeps tickets whose handleStatus is NO and treats the request as a cover. By image id,
 * it loads the image, that image's tickets, and whatever selectIsExistSalesListAndAttch adds for
 * it. hang sets every gathered ticket to PENDING_HANG. reScan writes the same return fields to
 * each ticket, then updates images and writes return log rows, using different rules for the cover
 * and multi-invoice cases.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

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


    @Override
    protected void check(CheckBillTicketRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getHandleType(), "handleType不能为空!");
        if(!Constants.NUMBER_ZERO.equals(request.getHandleType()) && !Constants.NUMBER_ONE.equals(request.getHandleType())) {
            checkEmpty(request.getHandleType(), "handleType传参不合法【0-挂起，1-退回重扫】");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(CheckBillTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        boolean isCover = false;
        //业务单号校验发票是否存在
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        // The bill code wins: when a request carries both a bill code and an image id, the image
        // id is ignored.
        if(ValidatorUtil.isNotEmpty(request.getBillCode())) {
            //封面发票
            ticketEntityList = ticketService.selectBaseTicketByBillCode(authorizedUser.getTenantId(), request.getBillCode());
            // Tickets whose handleStatus is anything but NO, null included, are dropped. If none
            // survive, the request fails before any write.
            ticketEntityList = ticketEntityList.stream().filter(r -> YesOrNoEnum.NO.getCode().equals(r.getHandleStatus())).collect(Collectors.toList());
            if(ValidatorUtil.isEmpty(ticketEntityList)){
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            isCover = true;
        } else if(ValidatorUtil.isNotEmpty(request.getImageId())) {
            //多张发票
            ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
            if(null == imageEntity){
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            ticketEntityList = ticketService.selectBaseTicketByImageID(imageEntity.getId());
            if(ValidatorUtil.isEmpty(ticketEntityList)){
                return CommonResponse.failed("没有找到单证数据，请检查");
            }
            // Tickets returned here for this image id are appended to the list, so they are hung
            // or returned together with the image's own tickets.
            List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(authorizedUser.getTenantId(), Arrays.asList(request.getImageId()));
            if(ValidatorUtil.isNotEmpty(salesList)) {
                ticketEntityList.addAll(salesList);
            }
        } else {
            return CommonResponse.failed("业务单号或影像ID参数不能为空.");
        }
        //0-挂起
        if(Constants.NUMBER_ZERO.equals(request.getHandleType())){
            return hang(ticketEntityList);
        } else if(Constants.NUMBER_ONE.equals(request.getHandleType())){//退回重扫
            return reScan(ticketEntityList, request, authorizedUser, isCover);
        }
        // This line is reached only when handleType is neither 0 nor 1.
        return CommonResponse.failed("handleType传参不合法【0-挂起，1-退回重扫】");
    }

    /**
     * One shared update map is applied to each ticket. Update counts are not checked, so the
     * result is success even when no row changes.
     */
    private CommonResponse hang(List<TicketEntity> ticketEntityList){
        Map<String, Object> update = Maps.newHashMap();
        update.put("ticket_check_status", BillCheckStatusEnum.PENDING_HANG.getCode());
        ticketEntityList.forEach(r -> {
            ticketService.updateTicketByParam(r.getId(), "ticket", update);
        });
        return CommonResponse.ok("挂起成功");
    }

    private CommonResponse reScan(List<TicketEntity> ticketEntityList, CheckBillTicketRequest request, IAuthorizedUser authorizedUser, boolean isCover){
        Map<String, Object> update = Maps.newHashMap();
        // The same map instance is reused for every ticket, so all of them get the single
        // back_time taken here, in epoch milliseconds.
        update.put("ticket_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
        update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
        update.put("back_user", authorizedUser.getUsername());
        update.put("back_remark", request.getBackReason());
        update.put("back_time", System.currentTimeMillis());
        //封面发票退回
        if(isCover){
            //封面本身的发票
            Optional<TicketEntity> optional = ticketEntityList.stream().filter(r -> !"ticketSalesList".equals(r.getTicketCode()) && !"ticketAttachment".equals(r.getTicketCode()) && ValidatorUtil.isNotEmpty(r.getBackStatus()) && !YesOrNoEnum.YES.getCode().equals(r.getBackStatus()) ).findFirst();
            // The returnable invoice is the first ticket whose code is neither ticketSalesList nor
            // ticketAttachment and whose backStatus is set but not YES. A null backStatus excludes
            // a ticket.
            if(!optional.isPresent()) {
                return CommonResponse.failed("单据下没有可退扫的发票");
            }
            // The returnable invoice is found before any ticket is updated, so a failure leaves
            // every ticket as it was.
            ticketEntityList.forEach(r -> {
                ticketService.updateTicketByParam(r.getId(), "ticket", update);
            });

            // back_status YES is added only after the loop, so only the selected invoice is marked
            // returned and the other tickets get the return fields alone. Adding it before the
            // loop would mark every ticket of the bill.
            update.put("back_status", YesOrNoEnum.YES.getCode());
            int count = ticketService.updateTicketByParam(optional.get().getId(), "ticket", update);
            // This failure comes after all tickets above were already updated; nothing in this
            // method undoes those writes.
            if(count == 0) {
                return CommonResponse.failed("无记录更新");
            }
            //更新影像
            List<Long> imageIds = ticketEntityList.stream().map(r -> r.getImageId()).collect(Collectors.toList());
            if(ValidatorUtil.isNotEmpty(imageIds)){
                List<ImageEntity> imageEntityList = imageService.selectImages(authorizedUser.getTenantId(), imageIds);
                // Only images with returnStatus null or NO_BACK are updated, and they are written
                // with NO_BACK plus the return type and remark. Images in any other return status
                // keep their state.
                imageEntityList.stream().filter(r -> null == r.getReturnStatus() || ImageReturnStatusEnum.NO_BACK.getCode().equals(r.getReturnStatus())).forEach(r -> updateImage(r.getId(), request.getBackReason(), ImageReturnStatusEnum.NO_BACK.getCode()));
            }
            //插入影像日志
            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), request.getBillCode(), null, String.valueOf(BackTypeEnum.VERIFY_BACK.getCode()), "0",
                                                request.getBackReason(), authorizedUser.getId(), authorizedUser.getUsername(), true, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
            // The cover log row above is keyed by bill code with a null image id, so one row is
            // written per request.
            return CommonResponse.ok("退回重扫成功");
        } else {//多张发票退回重扫
            // Each ticket is updated on its own. Only a ticket whose update changed a row gets its
            // image set to BACK and a log row keyed by that image id with a null bill code. An
            // image shared by several tickets can therefore be updated and logged more than once.
            ticketEntityList.forEach(r -> {
                int count = ticketService.updateTicketByParam(r.getId(), "ticket", update);
                if(count > 0) {
                    //更新影像
                    updateImage(r.getImageId(), request.getBackReason(), ImageReturnStatusEnum.BACK.getCode()); //已退回
                    //插入影像日志
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), null, r.getImageId(), String.valueOf(BackTypeEnum.VERIFY_BACK.getCode()), "0",
                                                        request.getBackReason(), authorizedUser.getId(), authorizedUser.getUsername(), true, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
                }
            });
            return CommonResponse.ok("退回重扫成功");
        }
    }

    /**
     * Builds an entity that carries only the id and the return fields and passes it to
     * updateImageSelective. The return type is always VERIFY_BACK, whichever status the caller
     * passes.
     */
    private void updateImage(Long imageId, String backRemark, Integer backStatus){
        ImageEntity imageEntity = new ImageEntity();
        imageEntity.setId(imageId);
        imageEntity.setReturnStatus(backStatus);
        imageEntity.setReturnType(BackTypeEnum.VERIFY_BACK.getCode());
        imageEntity.setReturnRemark(backRemark);
        imageService.updateImageSelective(imageEntity);
    }
}
