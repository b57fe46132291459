/*
 * Deletes images and their ticket rows for one tenant, grouped by the bill each ticket belongs to.
 * After checking the current user and preparing the request ids, it refuses to proceed if the
 * request's bill is locked or submitted, or if the user lacks the delete permission on it. It then
 * loads tickets for the image ids, groups them by bill code and aborts if any of those bills is
 * locked or submitted. Per bill it runs the reuse check, deletes images and tickets, resets the
 * level and refreshes recognition info. For returned bills it also pushes a deletion message to a
 * queue.
 */
package com.calnelor.elephant.image.controller.image.process.delete;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.business.enums.ResourceEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.auth.DataResourceFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarDeleteImageProcess extends DefaultDeleteImageProcess {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private DataResourceFacade dataResourceFacade;


    @Override
    protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {

        //参数验证 用户信息不存在直接抛出异常
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        Long tenantId = authorizedUser.getTenantId();
        //根据全选或者部分影像id赋值，单据锁定与删除权限同默认流程
        prepareOperateData(request);
        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
            // A missing bill skips the status check but is still passed to the permission check.
            if (billEntity != null && Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(billEntity.getBillDataStatus())) {
                throw new ValidationException("单据已锁定/已完成状态不可删除影像");
            }
            if (!dataResourceFacade.existBillDetailResourceAuth(tenantId, request.getPageCode(), request.getScene(), billEntity, ResourceEnum.BILL_DETAILS_DELETE.getCode())) {
                throw new ValidationException("没有操作权限");
            }
        }
        // Images without a ticket row, or whose ticket has no bill code, are not deleted by this
        // method, because deletion only walks the grouped tickets.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, request.getIds());
        if (!CollectionUtils.isEmpty(ticketEntityList)) {
            //根据单据号分组
            Map<String, List<TicketEntity>> ticketMap = ticketEntityList.stream().filter(r -> !StringHelp.safeIsEmpty(r.getBillCode())).collect(Collectors.groupingBy(r -> r.getBillCode()));
            // The bills checked here come from the tickets and may differ from the request's bill
            // code; the check precedes the loop, so a single locked bill leaves nothing deleted.
            if (baseBillService.selectBillDataByBillCodes(tenantId, new ArrayList<>(ticketMap.keySet())).stream()
                    .anyMatch(bill -> Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(bill.getBillDataStatus()))) {
                return CommonResponse.failed("影像所属单据已锁定或已完成，不可删除");
            }
            ticketMap.entrySet().stream().forEach(r -> {
                //查出图片id
                List<Long> itemImageIds = r.getValue().stream().map(l -> l.getImageId()).collect(Collectors.toList());
                //查出单据
                BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, r.getKey());
                //需要推送的信息
                Map<String, Object> sendMap = Maps.newHashMap();
                // A message is prepared only for returned bills whose back type is not
                // verify-back; otherwise sendMap stays empty and no message is sent after the
                // deletion.
                if (null != billEntity && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus()) && !BackTypeEnum.VERIFY_BACK.getCode().equals(billEntity.getBackType())) {
                    sendMap = billImageTicketService.setImageDeletePushData(tenantId, billEntity, itemImageIds);
                    sendMap.put("tenantId", tenantId);
                    sendMap.put("billCode", r.getKey());
                    sendMap.put("billTypeCode", billEntity.getBillTypeCode());
                }

                //验重复使用
                List<TicketEntity> ticketEntities = r.getValue();
                // Only images flagged as repeated go through the reuse check, and it runs before
                // their rows are deleted.
                List<Long> repeatImageIds = ticketEntities.stream().filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())).map(TicketEntity::getImageId).collect(Collectors.toList());
                if (ValidatorUtil.isNotEmpty(repeatImageIds) && repeatImageIds.size() > 0) {
                    billImageTicketService.checkTicketRepeatAndReuse(tenantId, repeatImageIds, OperateEnum.DELETE, null);
                }
                // Images are deleted before ticket rows, and the level reset and recognition
                // update follow so they reflect the remaining tickets of this bill.
                imageService.deleteImages(tenantId, itemImageIds);
                ticketService.deleteBaseTicketByImageIds(itemImageIds);
                //重置级别
                billImageTicketService.resetLevel(tenantId, r.getKey());
                //更新单据识别信息
                billImageTicketService.updateRecogBillInfo(tenantId, r.getKey());
                //删除图片推送消息
                if (null != sendMap && sendMap.size() > 0) {
                    //发送MQ队列
                    rabbitmqUtils.sendByDirectExchange("syncImageDeleteInfoQueue", sendMap);
                }
            });
        }

        // Success is reported even when no tickets matched the ids and nothing was deleted.
        return CommonResponse.ok("删除成功", true);
    }
}
