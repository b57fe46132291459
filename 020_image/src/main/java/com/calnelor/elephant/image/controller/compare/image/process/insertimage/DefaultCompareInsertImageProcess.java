/*
 * Adds newly scanned images to an existing bill and returns the ids of the images it saved. The
 * bill must exist and be in one of four listed statuses. Each incoming DTO becomes an image
 * entity, which is saved either on its own or under a parent image, and a virtual ticket is
 * recorded for it. Afterwards every image carrying the bill's code is linked to the bill's id.
 * Images classed as attachments then get recognition info dispatched, the bill's image level reset
 * and a websocket notice sent through RabbitMQ.
 */
package com.calnelor.elephant.image.controller.compare.image.process.insertimage;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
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
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.compare.ticket.CompareTicketFacade;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields.ExtFieldsReceiveFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.entity.BaseBill;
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

/**
 * 中台对平台--添加影像及票信息处理.
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareInsertImageProcess extends AbstractProcess<InsertImageRequest, List<Long>> {

    /**
     * Used to look up the parent image, to save or insert the new images and to run the bulk
     * update that links images to the bill.
     */
    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Resolves a tenant-specific CompareBillImageTicketService for each image, both in toAnnex and
     * in afterSave.
     */
    @Autowired
    protected BeanDispatcher beanDispatcher;

    @Autowired
    private CompareTicketFacade compareTicketFacade;

    @Autowired
    private ExtFieldsReceiveFacade extFieldsReceiveFacade;

    @Autowired
    private BillFacade billFacade;

    /**
     * Requires a bill code and a non-empty entity list, then checks six fields on every DTO:
     * source, both file URLs, both file types and the public-upload flag.
     */
    @Override
    protected void check(InsertImageRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "单据CODE不能为空");

        checkEmpty(request.getEntities(), "操作对象不能为空");
        // Each DTO is checked in turn, so the message reported is the one for the first field
        // found empty.
        for (ImageInsertDTO entity : request.getEntities()) {
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(entity.getIsPublic(), "是否公共上传不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(InsertImageRequest request) throws RuntimeException {
        // Tenant and user data come from the current user context; they scope every lookup and
        // fill the audit fields below.
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The bill is looked up by tenant and bill code under the CompareBaseBill entity code.
        BaseBill baseBillEntity = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(),
                request.getBillCode(), EntityMeta.CompareBaseBill.code());
        checkEmpty(baseBillEntity, "单据不存在");

        // 不是 待提交 暂挂起 已提交 已退回 的状态，请先提交再操作影像
        if (!Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._2.getCode(),
                BillDataStatus._6.getCode(),BillDataStatus._4.getCode()).contains(baseBillEntity.getBillDataStatus())) {
            // Returns a failed response rather than throwing, so nothing has been saved when the
            // status is not allowed.
            return CommonResponse.failed("单据非待提交/暂挂起/已提交/已退回状态不可补扫上传影像");
        }

        // 上级影像关联信息.
        List<ImageEntity> parentImageList = new ArrayList<>();
        ImageEntity imageEntity;
        // The request's parent id is used only when it is positive. A null, zero or negative id
        // falls back to the image found for the bill by file order.
        if (request.getParentImageId() != null && request.getParentImageId() > 0) {
            imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getParentImageId());
        } else {
            imageEntity = imageService.getFileOrderByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        }
        // The lookup result is added even when it is empty; the check on element 0 further down
        // uses it to pick the save path.
        parentImageList.add(imageEntity);

        // 获取批次号
        String batchNo = Long.toString(System.currentTimeMillis());

        // 附件影像 扫描 需要默认识别票信息，票信息为影像文件名
        List<ImageEntity> billImages = new ArrayList<>();
        List<ImageEntity> images = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            // DTO fields are copied first, so every explicit setter below overrides the value the
            // caller sent.
            BeanUtils.copyProperties(dto, entity);
            // 非bill下的影像，新增时 isPublic 赋默认值
            if (ValidatorUtil.isEmpty(entity.getIsPublic())) {
                // Only takes effect when the copied flag is empty; the bill's public flag is then
                // converted with Integer.valueOf.
                entity.setIsPublic(Integer.valueOf(baseBillEntity.getIsPublic()));
            }

            entity.setBatchNo(batchNo);
            entity.setTenantId(authorizedUser.getTenantId());


            // Reads the bill code that was copied from the DTO, before the line that overwrites it
            // further down. A DTO that carries a bill code, or any image on an AR settlement bill,
            // is treated as an attachment.
            if (ValidatorUtil.isNotEmpty(entity.getBillCode()) || SettlementType.AR.getCode().equals(baseBillEntity.getSettlementType())) {
                // bill(付款账单贷项、收款账单)
                // 影像类型为附件
                entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                // 单据不需要ocr识别
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                // 单据设置已识别
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                // Only attachment entities are collected here, for the recognition dispatch and
                // notice sent after saving.
                billImages.add(entity);

            } else {
                // 非bill(发票)
                // 单据需要ocr识别
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                // 单据设置未识别
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }
            // The request's bill code replaces whatever bill code the DTO carried, for both
            // branches.
            entity.setBillCode(request.getBillCode());
            entity.setBillEntityCode(baseBillEntity.getBillTypeCode());
            entity.setStatus(ImageStatusEnum.NORMAL.getCode());
            entity.setIsManualUnhook((YesOrNoEnum.NO.getCode()));
            entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
            entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            // 本地存储地址
            entity.setFileUrlLocal("-");

            //创建用户信息
            entity.setCreateUserCode(authorizedUser.getUserCode());
            entity.setCreateUserId(authorizedUser.getId());
            entity.setCreateUserName(authorizedUser.getUsername());
            entity.setCreateTime(new Date());

            // The JSON snapshot is taken after every field is set, so the extra fields merged in
            // below overlay those values.
            JSONObject json = BeanUtils.convertJSON(entity);

            //附加字段.
            if (ValidatorUtil.isNotEmpty(request.getExt())) {
                // Extra fields are merged into the JSON copy and then copied back into the returned entity.
                json.putAll(extFieldsReceiveFacade.getExtFields(authorizedUser.getTenantId(),
                        ReceiveFilterEnums.IMAGE, request.getExt()));
                BeanUtils.copyProperties(json.toJavaObject(ImageEntity.class), entity);
            }
            return entity;
        }).collect(Collectors.toList());


        //无上级影像时直接保存,否则保存到上级影像下.
        final List<Long> imageIds = new ArrayList<>();
        // An empty parent entry means the images are saved standalone; otherwise they are inserted
        // under the parent image.
        if (ValidatorUtil.isEmpty(parentImageList.get(0) )) {
            images.forEach(item ->{
                //保存到附件
                List<Long> itemIds = imageService.saveImages(Arrays.asList(item));
                //保存附件虚拟票信息
                if (ValidatorUtil.isEmpty(itemIds)){
                    // Returning inside the lambda skips only this image: it gets no virtual ticket
                    // and its id is left out of the result.
                    return;
                }
                compareTicketFacade.saveTicketVirtual(item,itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        } else {
            //保存到单据影像下.
            images.forEach(item ->{
                // Same per-item pattern as the standalone branch, but each image is inserted under
                // the parent image.
                List<Long> itemIds = imageService.insertImages(parentImageList.get(0), Arrays.asList(item));
                //保存虚拟票信息.
                if (ValidatorUtil.isEmpty(itemIds)){
                    return;
                }
                compareTicketFacade.saveTicketVirtual(item,itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        }
        //更新影像关联的单据ID
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("bill_code", ConditionOp.eq, baseBillEntity.getBillCode());
        // The condition matches every image of this tenant and bill code, so images saved earlier
        // for the bill are relinked as well.
        JSONObject update = new JSONObject();
        update.put("billOTMImage.id", baseBillEntity.getId());
        int count = imageService.updateByCondition(builder, update);
        // Throws instead of returning a failed response, even though the images were already saved
        // above.
        if (count == 0) {
            throw new ElephantException("更新影像所属单据失败");
        }

        // 补扫上传附件刷一下识别状态
        if (ValidatorUtil.isNotEmpty(billImages)) {
            //发送附件识别信息.
            toAnnex(billImages);

            //重置影像状态,用于影像提交逻辑.
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());

            //附件不需要等待识别,向前端发送附件识别完成通知.
            JSONObject mqMessage = new JSONObject();
            // The notice says recognition is finished for this bill, so the front end does not
            // wait for attachments, which need no OCR.
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", authorizedUser.getTenantId());
            mqMessage.put("source",  "imageInsertAttach");
            mqMessage.put("createUserId", authorizedUser.getId());
            mqMessage.put("billCode", request.getBillCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", authorizedUser.getTenantCode());
            // Published through the topic exchange with the tenant code carried in the message
            // headers instead of the JSON body.
            rabbitmqUtils.sendByTopicExchange("compareWebsocketNoticeQueue", mqMessage, headers);

        }

        // Ids appear in save order; any image whose save returned no id is absent.
        return CommonResponse.ok("成功", imageIds);
    }


    /**
     * 附件处理.
     *
     * @param attachImages 影像数据.
     */
    private void toAnnex(List<ImageEntity> attachImages) {
        // Guards a direct call with an empty list, because process already checks this before
        // calling.
        if (ValidatorUtil.isEmpty(attachImages)) {
            return;
        }

        attachImages.forEach(image -> {
            TicketRecogBean bean = new TicketRecogBean();
            // The id is read from the entity object itself, not from the id list returned by the
            // save calls.
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());

            // Keys use snake_case. bill_entity_code and bill_type_code both take the entity's bill
            // entity code, and system_orig and system_source both take the image source.
            JSONObject discern = new JSONObject();
            discern.put("bill_code", image.getBillCode());
            discern.put("bill_entity_code", image.getBillEntityCode());
            discern.put("bill_type_code", image.getBillEntityCode());
            discern.put("serial_number", image.getSerialNumber());
            discern.put("system_orig", image.getImageSource());
            discern.put("system_source", image.getImageSource());
            discern.put("create_user_code", image.getCreateUserCode());

            // Sized for the two entries it holds: the attachment entity code and the recognition
            // JSON.
            Map<String, Object> data = new HashMap<>(2);
            data.put("entityCode", EntityMeta.CompareTicketAttachment.code());
            data.put("recogJson", discern);
            bean.setRecogList(Arrays.asList(data));

            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】",
                    image.getId(), image.getBillCode(), image.getBillEntityCode());
            // Each image is dispatched under its own tenant id and sent one at a time.
            beanDispatcher.dispatch(image.getTenantId(), CompareBillImageTicketService.class)
                    .insertOrUpdateRecogInfo(bean);
        });
    }


    /**
     * Starts a separate thread and returns at once, so the caller never waits for the local saves
     * or sees any exception they raise. For each entity it calls saveImageLocal on the tenant's
     * dispatched service.
     */
    protected void afterSave(List<ImageEntity> images) {

        new Thread(() -> {
            // The empty check runs inside the thread, so a thread is started even when there is
            // nothing to save.
            if (ValidatorUtil.isEmpty(images)) {
                return;
            }

            images.forEach(entity -> {
                beanDispatcher.dispatch(entity.getTenantId(), CompareBillImageTicketService.class)
                        .saveImageLocal(entity);
            });
        }).start();
    }
}
