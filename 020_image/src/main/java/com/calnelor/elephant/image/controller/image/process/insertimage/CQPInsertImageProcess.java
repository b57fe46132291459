/*
 * Adds scanned images to an existing bill for tenant CQP, after the bill's status allows it.
 * `check` validates the request and every entity. `process` then loads the bill, picks an anchor
 * image for placement, and maps each DTO to an ImageEntity. It saves the entities and links every
 * image of the bill to the bill's id. Entities whose DTO already carried a bill code are treated
 * as attachments that need no OCR. Those attachments are then written as recognition records, the
 * bill's mapping levels are reset, and a websocket notice is queued.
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
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageInsertDTO;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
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
 * The Dispatch annotation binds this bean to tenant code CQP; it overrides the default insert
 * process's validation and processing steps.
 */
@Dispatch(tenantCode = "CQP")
@Service
public class CQPInsertImageProcess extends DefaultInsertImageProcess {

    @Autowired
    private ImageService imageService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BeanDispatcher beanDispatcher;

    /**
     * Runs the parent checks first, then the request-level fields, then each entity. The batch
     * number required here is later replaced in process by a generated one.
     */
    @Override
    protected void check(InsertImageRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getEntities(), "操作对象不能为空");
        for (ImageInsertDTO entity : request.getEntities()) {
            checkEmpty(entity.getBatchNo(), "扫描批次号不能为空");
            checkEmpty(entity.getImageCategory(), "影像目录不能为空");
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(entity.getIsPublic(), "是否公共上传不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(final InsertImageRequest request)
            throws RuntimeException {
        // The tenant id from the current user scopes every lookup and update below.
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // 单据
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(
                authorizedUser.getTenantId(), request.getBillCode());
        checkEmpty(baseBillEntity, "单据不存在");
        // Only bills waiting to be submitted or already returned accept extra scans. Any other
        // status returns a failed response before anything is written.
        if (!Arrays.asList(BillDataStatusEnum.TO_BE_SUBMIT.getCode(), BillDataStatusEnum.BEEN_RETURNED.getCode()).
            contains(baseBillEntity.getBillDataStatus())) {
            return CommonResponse.failed("单据非待提交或已退回状态不可补扫上传影像");
        }
        // 父图片
        ImageEntity imageEntity = null;
        // A null, zero or negative parent id counts as no parent. In that case the anchor comes
        // from the bill's file order instead.
        if (request.getParentImageId() != null && request.getParentImageId() > 0) {
            imageEntity = imageService.selectOne(authorizedUser.getTenantId(),
                    request.getParentImageId());
            // A bill-type parent is swapped for the bill's last cover image, so new images are
            // placed after the covers.
            if (ImageTypeEnum.BILL.getCode().equals(imageEntity.getImageType())) {
                // 单据图片始终出现在最后一个
                List<ImageEntity> imageEntities = imageService
                        .selectCoversByBillCode(authorizedUser.getTenantId(), request.getBillCode());
                imageEntity = imageEntities.get(imageEntities.size() - 1);
            }
        } else {
            // 按照顺序得到来源
            imageEntity = imageService
                    .getFileOrderByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        }
        // 批次号
        String batchNo = Long.toString(System.currentTimeMillis());
        // Filled as a side effect inside the stream map below with the entities classified as
        // attachments. It is read only after saving.
        final List<ImageEntity> billImages = new ArrayList<>();
        final List<ImageEntity> images = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            BeanUtils.copyProperties(dto, entity);
            // Every entity from one call gets the same millisecond timestamp as its batch number,
            // whatever batch number its DTO sent.
            entity.setBatchNo(batchNo);
            entity.setTenantId(authorizedUser.getTenantId());
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                billImages.add(entity);
            } else {
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }
            entity.setBillCode(request.getBillCode());
            // The bill's type code is stored as the entity code. toAnnex later sends it under two
            // keys.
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
            // Organisation fields come from the bill, not from the DTO, so all new images share
            // the bill's organisation.
            entity.setOrgId(baseBillEntity.getOrgId());
            entity.setOrgCode(baseBillEntity.getOrgCode());
            entity.setOrgName(baseBillEntity.getOrgName());
            return entity;
        }).collect(Collectors.toList());
        List<Long> imageIds;
        // Without an anchor the images are simply saved. Otherwise insertImages receives the
        // anchor together with the new images.
        if (imageEntity == null) {
            imageIds = imageService.saveImages(images);
        } else {
            imageIds = imageService.insertImages(imageEntity, images);
        }
        // 修改图片关联单据ID
        final RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("bill_code", ConditionOp.eq, baseBillEntity.getBillCode());
        // The condition matches every image of the tenant carrying this bill code, not only the
        // new ones. So all of them get their bill relation set to the bill's id.
        JSONObject update = new JSONObject();
        update.put("billOTMImage.id", baseBillEntity.getId());
        int count = imageService.updateByCondition(builder, update);
        // A zero count throws after the images were already saved. Whether that save is undone
        // depends on transaction handling outside this method.
        if (count == 0) {
            throw new ElephantException("更新影像所属单据失败");
        }
        // Only attachment entities trigger recognition records, level reset and the page refresh.
        // A call with only OCR-pending images skips all three.
        if (ValidatorUtil.isNotEmpty(billImages)) {
            // 补扫上传的附件是自动识别完成的，所以需要放到识别表里
            this.toAnnex(billImages);
            //重置映射层级
            this.billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());
            // 刷新页面
            JSONObject mqMessage = new JSONObject();
            // The notice type, tenant, creating user and bill code let the receiver target the
            // right page. The source value marks the notice as coming from an attachment insert.
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", authorizedUser.getTenantId());
            mqMessage.put("source", "imageInsertAttach");
            mqMessage.put("createUserId", authorizedUser.getId());
            mqMessage.put("billCode", request.getBillCode());
            Map<String, Object> headers = new HashMap<>();
            // The tenant code travels as a message header rather than in the body.
            headers.put("tenantCode", authorizedUser.getTenantCode());
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
        }
        // Returns the ids produced by whichever save path ran above.
        return CommonResponse.ok("成功", imageIds);
    }

    /**
     * Builds one TicketRecogBean per attachment image and stores it through
     * insertOrUpdateRecogInfo. It is called only after the images are saved and linked, so it
     * reads their stored ids and bill codes. An empty list returns without any call.
     */
    private void toAnnex(List<ImageEntity> attachImages) {
        if (ValidatorUtil.isEmpty(attachImages)) {
            return;
        }
        attachImages.forEach(image -> {
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());
            JSONObject discern = new JSONObject();
            discern.put("bill_code", image.getBillCode());
            discern.put("bill_entity_code", image.getBillEntityCode());
            // bill_entity_code and bill_type_code both carry the entity code, which process set
            // from the bill's type code.
            discern.put("bill_type_code", image.getBillEntityCode());
            discern.put("serial_number", image.getSerialNumber());
            // system_orig and system_source both take the image source.
            discern.put("system_orig", image.getImageSource());
            discern.put("system_source", image.getImageSource());
            discern.put("create_user_code", image.getCreateUserCode());
            discern.put("org_id", image.getOrgId());
            discern.put("org_code", image.getOrgCode());
            discern.put("org_name", image.getOrgName());

            Map<String, Object> data = new HashMap<>();
            data.put("entityCode", "ticketAttachment");
            data.put("recogJson", discern);

            // Each bean carries a single recognition entry of entity type ticketAttachment, whose
            // recogJson is the map built above.
            bean.setRecogList(Arrays.asList(data));
            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】",
                image.getId(), image.getBillCode(), image.getBillEntityCode());
            // One insert-or-update call per image, so a failure partway leaves the earlier images
            // already recorded.
            billImageTicketService.insertOrUpdateRecogInfo(bean);
        });
    }
}
