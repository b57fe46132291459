/*
 * Deletes images for the "wilmar" tenant bill by bill. It reuses the inherited filter to drop
 * images that are not yet recognised. It then groups the tickets of the remaining images by bill
 * code. For each bill it prepares sync data if the bill was returned, handles repeated tickets,
 * logs the deletions, and deletes the images and tickets. A bill that still has images, or whose
 * code is not an AP/BK code, is refreshed. Otherwise the bill itself is deleted. Code 99 is
 * returned when at least one bill was deleted, and OK otherwise.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.delete;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BatchImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillOperationLogService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.enums.BillOperationTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 影像删除
 */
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
    private EntityServiceWrapper entityService;
    @Autowired
    private BillOperationLogService billOperationLogService;

    @Override
    protected CommonResponse<Boolean> process(BatchImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        /**按业务单删除影像及发票，推送同步消息，
         业务单下影像全部删除后删除业务单据*/
        String message = filter(request);
        if (request.getIds().isEmpty()) {
            return CommonResponse.failed(message);
        }
        Long tenantId = authorizedUser.getTenantId();
        // Only images that have a ticket with a non-blank bill code end up in a group, so the
        // requested ids without such a ticket are not deleted by this method.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, request.getIds());
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return CommonResponse.failed("刪除失败,未找到该张发票!");
        }

        if (!CollectionUtils.isEmpty(ticketEntityList)) {
            Map<String,List<TicketEntity>> ticketMap = ticketEntityList.stream()
                    .filter(f -> !StringHelp.safeIsEmpty(f.getBillCode()))
                    .collect(Collectors.groupingBy(TicketEntity::getBillCode));

            // Each group's lambda returns true only when its bill was deleted, and flag becomes
            // true if any group returned true. Groups run one after another, and a failure in one
            // group does not stop the others.
            boolean flag = ticketMap.entrySet().stream()
                    .map(map -> {
                        List<Long> itemImageIds = map.getValue().stream().map(m -> m.getImageId()).collect(Collectors.toList());
                        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId,map.getKey());

                        Map<String,Object> sendMap = Maps.newHashMap();
                        // Sync data is built only for bills in BEEN_RETURNED status whose back
                        // type is not VERIFY_BACK, and it is built before the images are deleted.
                        // In every other case sendMap stays empty and no message is sent.
                        if (null != billEntity
                                && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())
                                && !BackTypeEnum.VERIFY_BACK.getCode().equals(billEntity.getBackType())){
                            sendMap = billImageTicketService.setImageDeletePushData(tenantId,billEntity,itemImageIds);
                            sendMap.put("tenantId",tenantId);
                            sendMap.put("billCode",map.getKey());
                            sendMap.put("billTypeCode",billEntity.getBillTypeCode());
                        }
                        List<TicketEntity> ticketEntities = map.getValue();
                        // Only tickets flagged as repeats are passed to the repeat handling, with
                        // operation DELETE.
                        List<Long> repeatImageIds = ticketEntities.stream()
                                .filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat()))
                                .map(TicketEntity::getImageId)
                                .collect(Collectors.toList());
                        if (ValidatorUtil.isNotEmpty(repeatImageIds) && repeatImageIds.size() > 0){
                            //处理重复发票
                            billImageTicketService.checkTicketRepeatAndReuse(tenantId,repeatImageIds, OperateEnum.DELETE,null);
                        }
                        // billEntity may be null here if the bill code has no bill row; the
                        // log needs its code and type, so it is written only when the row exists.
                        if (null != billEntity && "operation_image_delete".equals(request.getBusinessType())
                                && ValidatorUtil.isNotEmpty(itemImageIds)) {
                            //记录影像删除操作日志
                            for (Long imageId : itemImageIds) {
                                billOperationLogService.insertBillOperationLog(billEntity.getBillCode(), billEntity.getBillTypeCode(),
                                        BillOperationTypeEnum.IMAGE_DATELTE.getCode(), null,
                                        authorizedUser.getId(), authorizedUser.getUsername(),
                                        BillOperationTypeEnum.IMAGE_DATELTE.getName() + imageId);
                            }
                        }

                        // Ticket deletion runs even if image deletion failed. The group counts as
                        // successful only if images were deleted and at least one ticket row was
                        // removed. On failure the bill is neither refreshed nor deleted, and no
                        // sync message is sent.
                        boolean isSuccess = imageService.deleteImages(tenantId, itemImageIds);
                        isSuccess = ticketService.deleteBaseTicketByImageIds(itemImageIds) > 0 && isSuccess;
                        if (!isSuccess) {
                            logger.info("删除单证失败:{}",itemImageIds);
                            return false;
                        }

                        // The bill is kept when its code is not "AP" or "BK" followed by 11
                        // digits, or when it still has images. For example, "XY123" is always
                        // kept, while "BK00000100002" with no images left goes on to deletion.
                        if (!map.getKey().matches("^(AP|BK)\\d{6}\\d{5}$")
                                || imageService.countImageByBillCode(tenantId,map.getKey())>0) {
                            billImageTicketService.resetLevel(tenantId,map.getKey());
                            //更新业务单信息
                            billImageTicketService.updateRecogBillInfo(tenantId,map.getKey());
                            if(null != sendMap && sendMap.size()>0){
                                    //同步解绑单据，给报账推送消息
                                    rabbitmqUtils.sendByDirectExchange("syncImageDeleteInfoQueue", sendMap);
                             }
                            // false marks the bill as kept, so this group does not count toward
                            // the 99 response.
                            return false;
                        }
                        // The bill data is deleted before the sync message is sent, and the push
                        // happens only when sync data was prepared.
                        billImageTicketService.deleteBillData(tenantId,Arrays.asList(map.getKey()),false);
                        if(null != sendMap && sendMap.size()>0){
                            //同步解绑单据，给报账推送消息
                            rabbitmqUtils.sendByDirectExchange("syncImageDeleteInfoQueue", sendMap);
                        }
                        return true;
                    })
                    .filter(Boolean::booleanValue)
                    .count() > 0;

            if (flag) {
                // Code 99 with the filter message tells the caller that at least one bill was
                // removed along with its images.
                return CommonResponse.from(99, message, true);
            }
        }

        return CommonResponse.ok(message, true);
    }
}
