/*
 * Adds extra scanned images to an existing bill. The request is validated, and the bill is loaded
 * for the caller's tenant and checked against four allowed data statuses. Each DTO becomes an
 * image map that shares one batch number. Each map is saved on its own, either standalone or under
 * a parent image, and gets a virtual ticket. All of the bill's images are then linked to the bill.
 * Attachment-type images are pushed to recognition, and a websocket notice follows. A submitted
 * bill is then moved back to to-be-submitted.
 */
package com.calnelor.elephant.image.controller.image.process.insertimage;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageInsertDTO;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields.ExtFieldsReceiveFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultInsertImageProcess extends AbstractProcess<InsertImageRequest, List<Long>> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    /**
     * Used to pick a tenant-specific service bean at runtime, both in toAnnex and in afterSave.
     */
    @Autowired
    protected BeanDispatcher beanDispatcher;
    @Autowired
    private TicketFacade ticketFacade;
    @Autowired
    private ExtFieldsReceiveFacade extFieldsReceiveFacade;
    @Autowired
    private BillFacade billFacade;
    @Autowired
    private TicketSupport ticketSupport;
    @Autowired
    private BaseBillService baseBillService;

    /**
     * Runs the inherited checks first, then requires a bill code and a non-empty entity list.
     * Every DTO in the list must carry a source, both file URLs and both file types.
     */
    @Override
    protected void check(InsertImageRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getEntities(), "操作对象不能为空");
        for (ImageInsertDTO entity : request.getEntities()) {
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
        }
    }

    /**
     * A bill whose status is not allowed gets a failed response rather than an exception. A failed
     * bill-link update, by contrast, throws.
     */
    @Override
    protected CommonResponse<List<Long>> process(InsertImageRequest request) throws RuntimeException {

        // Tenant id and user identity for every lookup, saved image and notice below come from
        // this one holder read.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        BaseBill baseBillEntity = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(),request.getBillCode(), EntityMeta.BaseBill.code());

        checkEmpty(baseBillEntity, "单据不存在");

        // Only these four bill data status codes are accepted. Any other status stops the call
        // before any image is built or saved.
        if (!Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._2.getCode(),BillDataStatus._6.getCode(),BillDataStatus._4.getCode()).contains(baseBillEntity.getBillDataStatus())){
            return CommonResponse.failed("单据非待提交/暂挂起/已提交/已退回状态不可补扫上传影像");
        }

        // The parent is wrapped in a one-element list because imageEntity is reassigned below. The
        // lambdas can only capture effectively final variables, so they read the parent through
        // this list.
        List<ImageEntity> parentImageList = new ArrayList();

        ImageEntity imageEntity = null;
        // 有parent id的走parent id， 没有的按billcode查找
        if (!(request.getParentImageId() == null || request.getParentImageId() <= 0)) {
            imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getParentImageId());
        } else {
            imageEntity = imageService.getFileOrderByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        }
        parentImageList.add(imageEntity);

        // Every image in this request gets the same batch number, the current time in milliseconds
        // as a string.
        String batchNo = Long.toString(System.currentTimeMillis());

        // Filled from inside the save lambdas with the maps whose image type ticketSupport marks
        // as attachment images. These are later passed to toAnnex.
        List<JSONObject> billImages = new ArrayList<>();

        List<JSONObject> images = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            BeanUtils.copyProperties(dto, entity);

            // An image with no isPublic value of its own inherits the bill's value, converted to
            // Integer.
            if (ValidatorUtil.isEmpty(entity.getIsPublic())) {
                entity.setIsPublic(Integer.valueOf(baseBillEntity.getIsPublic()));
            }
            entity.setBatchNo(batchNo);
            entity.setTenantId(authorizedUser.getTenantId());

            // 未绑单据且非AR的影像需要识别，否则作为附件
            if(!ValidatorUtil.isNotEmpty(entity.getBillCode()) && !SettlementType.AR.getCode().equals(baseBillEntity.getSettlementType())) {
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }else {
                entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
            }
            entity.setBillCode(request.getBillCode());
            entity.setBillEntityCode(baseBillEntity.getBillTypeCode());
            entity.setStatus(ImageStatusEnum.NORMAL.getCode());
            entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
            entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
            entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            entity.setFileUrlLocal("-");
            entity.setCreateUserCode(authorizedUser.getUserCode());
            entity.setCreateUserId(authorizedUser.getId());
            entity.setCreateUserName(authorizedUser.getUsername());
            entity.setCreateTime(new Date());


            // Ext fields are merged after conversion, so an ext key that matches an entity column
            // replaces the converted value. The ext lookup is repeated for each image with the
            // same arguments.
            JSONObject json = BeanUtils.convertJSON(entity);

            if(ValidatorUtil.isNotEmpty(request.getExt())){
                json.putAll(extFieldsReceiveFacade.getExtFields(authorizedUser.getTenantId(), ReceiveFilterEnums.IMAGE, request.getExt()));
            }

            return json;
        }).collect(Collectors.toList());

        List<Long> imageIds = new ArrayList<>();
        // With no parent image found, each map is saved standalone through saveForMap. Otherwise
        // each map is inserted under the parent.
        if (ValidatorUtil.isEmpty(parentImageList.get(0))) {
            images.forEach(item -> {
                // Saving one map at a time keeps itemIds.get(0) paired with this item, so its
                // virtual ticket gets the right image id. An empty result skips the item entirely:
                // no ticket, no attachment, no returned id.
                List<Long> itemIds = imageService.saveForMap(Arrays.asList(item));

                if (ValidatorUtil.isEmpty(itemIds)) {
                    return;
                }
                // 需要保存附件的影像
                if (ticketSupport.isAttachSalesImage(item.getInteger("image_type"))) {
                    billImages.add(item);
                }

                // 保存虚拟发票
                ticketFacade.saveTicketVirtual(Image.fromOQSMap(item),itemIds.get(0));

                imageIds.addAll(itemIds);
            });
        } else {
            images.forEach(item -> {
                // Same per-item flow as the standalone branch, except that the insert goes under
                // the parent image.
                List<Long> itemIds = imageService.insertImagesForMap(parentImageList.get(0), Arrays.asList(item));

                if (ValidatorUtil.isEmpty(itemIds)) {
                    return;
                }
                // 需要保存附件的影像
                if (ticketSupport.isAttachSalesImage(item.getInteger("image_type"))) {
                    billImages.add(item);
                }

                // 保存虚拟发票
                ticketFacade.saveTicketVirtual(Image.fromOQSMap(item),itemIds.get(0));

                imageIds.addAll(itemIds);
            });
        }

        // The condition matches every image of this tenant and bill code, not just the ones added
        // in this call. All of them get the bill's id set in the billOTMImage relation.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("bill_code", ConditionOp.eq, baseBillEntity.getBillCode());

        JSONObject update = new JSONObject();
        update.put("billOTMImage.id", baseBillEntity.getId());
        int count = imageService.updateByCondition(builder, update);
        // Zero updated rows raises an ElephantException. By this point the images and virtual
        // tickets have already been saved.
        if(count == 0){
            throw new ElephantException("更新影像所属单据失败");
        }

        /**
         * 影像转附件
         */
        if (ValidatorUtil.isNotEmpty(billImages)) {

            // Attachment recognition runs first. Then the bill's level is recomputed once, and one
            // notice is sent, however many attachments there were.
            this.toAnnex(billImages);

            // 重新识别综合等级
            billImageTicketService.resetLevel(
                    authorizedUser.getTenantId(),
                    request.getBillCode()
            );

            // 通知前端更新
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", authorizedUser.getTenantId());
            mqMessage.put("source", "imageInsertAttach");
            mqMessage.put("createUserId", authorizedUser.getId());
            mqMessage.put("billCode", request.getBillCode());

            // The tenant code is sent as a message header, while the tenant id goes in the message
            // body.
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", authorizedUser.getTenantCode());
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
        }

        // The status compared here is the one read at the start of the call, converted from its
        // stored form to an Integer code.
        if (BillDataStatusEnum.fromCode(Integer.valueOf(baseBillEntity.getBillDataStatus())) == BillDataStatusEnum.BEEN_SUBMIT) {
            // 已提交的单据补传影像后变更为待提交状态
            JSONObject updater = new JSONObject();
            updater.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(), updater);
        }
        return CommonResponse.ok("成功", imageIds);
    }

    /**
     * 影像转附件
     */
    private void toAnnex(List<JSONObject> attachImages) {
        // Builds one recognition bean per attachment image and hands it to that image's
        // tenant-specific ticket service.
        if (ValidatorUtil.isEmpty(attachImages)) {
            return;
        }
        attachImages.forEach(image -> {
            // Every value is read from the saved image map by its entity metadata column code. So
            // the id, batch number and creator fields must be present in the map for the bean to
            // be complete.
            Long tenantId = image.getLong(EntityMeta.Image.TENANT_ID.code());
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getLong(EntityMeta.Image.ID.code()));
            bean.setTenantId(tenantId);
            bean.setBatchNo(image.getString(EntityMeta.Image.BATCH_NO.code()));
            bean.setIsPublic(image.getInteger(EntityMeta.Image.IS_PUBLIC.code()));
            bean.setScanUserId(image.getLong(EntityMeta.Image.CREATE_USER_ID.code()));
            bean.setScanUserName(image.getString(EntityMeta.Image.CREATE_USER_NAME.code()));

            JSONObject discern = new JSONObject();

            // The bill entity code fills both the bill_entity_code and bill_type_code keys. The
            // image source likewise fills both system_orig and system_source.
            discern.put("bill_code", image.getString(EntityMeta.Image.BILL_CODE.code()));
            discern.put("bill_entity_code", image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            discern.put("bill_type_code", image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            discern.put("serial_number", image.getString(EntityMeta.Image.SERIAL_NUMBER.code()));
            discern.put("system_orig", image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
            discern.put("system_source", image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
            discern.put("create_user_code", image.getString(EntityMeta.Image.CREATE_USER_CODE.code()));

            // Each bean carries a single recognition entry with the entity code ticketAttachment
            // and the bill details built above.
            Map<String, Object> data = new HashMap();
            data.put("entityCode", "ticketAttachment");
            data.put("recogJson", discern);
            bean.setRecogList(Arrays.asList(data));
            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getLong(EntityMeta.Image.ID.code()), image.getString(EntityMeta.Image.BILL_CODE.code()), image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            // 按租户分发并保存识别信息
            DefaultBillImageTicketServiceImpl billImageTicketService = beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class);

            billImageTicketService.insertOrUpdateRecogInfo(bean);
        });
    }

    /**
     * 保存影像到本地服务器
     *
     * @param images
     */
    protected void afterSave(List<ImageEntity> images) {
        // Runs on a new, unmanaged thread, so the caller returns before any file is stored. An
        // empty or null list ends the thread without doing anything.
        new Thread(() -> {
            if (ValidatorUtil.isEmpty(images)) {
                return;
            }
            images.forEach(image -> {
                // Each image resolves its own tenant's BillImageTicketService before saving its
                // file locally.
                BillImageTicketService billImageTicketService = beanDispatcher.dispatch(image.getTenantId(), BillImageTicketService.class);
                billImageTicketService.saveImageLocal(image);
            });
        }).start();
    }
}
