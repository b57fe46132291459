/*
 * Inserts a batch of uploaded images into an existing bill of the current tenant. check rejects
 * requests missing the bill code, the entity list or any required per-image field. process loads
 * the bill, picks an anchor image (the given parent, or one looked up by bill code), and builds
 * one ImageEntity per DTO. It then saves them with insertImages when an anchor exists, otherwise
 * with saveImages. Images classified as attachments get recognition records, the bill's ordering
 * is reset and a websocket notice is sent over RabbitMQ, while local file copies run on a separate
 * thread started right after saving.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.InsertImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsertImageProcess extends AbstractProcess<InsertImageRequest, List<Long>> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;


    /**
     * 校验单据CODE、操作对象不能为空，
     * 影像内容不能为空（扫描批次号、原始文件路径、文件类型……）
     *
     * @param request
     * @throws ValidationException
     */
    @Override
    protected void check(InsertImageRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getBillCode(), "单据CODE不能为空");
        checkEmpty(request.getEntities(), "操作对象不能为空");

        for (ImageDTO imageDTO : request.getEntities()) {
            checkEmpty(imageDTO.getBatchNo(), "扫描批次号不能为空");
            checkEmpty(imageDTO.getImageCategory(), "影像目录不能为空");
            checkEmpty(imageDTO.getImageSource(), "来源不能为空");
            checkEmpty(imageDTO.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(imageDTO.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(imageDTO.getFileType(), "原始文件类型不能为空");
            checkEmpty(imageDTO.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(imageDTO.getIsPublic(), "是否公共上传不能为空");
        }
    }

    /**
     * 条件：
     * bill_code=入参billCode
     *
     * 备注：处理插入影像到链情况
     *
     * @return
     * @throws RuntimeException
     */
    @Override
    protected CommonResponse<List<Long>> process(InsertImageRequest request) throws RuntimeException {
        // Every lookup and every new entity below is scoped to this user's tenant id.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        checkEmpty(baseBillEntity, "单据不存在");

        ImageEntity imageEntity = null;
        // A null or non-positive parent id falls back to the bill-code lookup; if that also finds
        // nothing, imageEntity stays null and saveImages is used instead of insertImages.
        if (request.getParentImageId() != null && request.getParentImageId() > 0) {
            imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getParentImageId());
        } else {
            imageEntity = imageService.getFileOrderByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        }

        // New images on a bill that has been returned are marked MODIFY, otherwise NO_BACK.
        Integer imageReturnStatus = BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus()) ?
                ImageReturnStatusEnum.MODIFY.getCode() : ImageReturnStatusEnum.NO_BACK.getCode();

        // One batch number, the current epoch milliseconds as decimal text, is shared by every
        // image of this request and replaces the batch numbers checked in check.
        String batchNo = Long.toString(System.currentTimeMillis());

        // Filled from inside the map lambda below, so it holds the attachment entities only after
        // collect has run.
        List<ImageEntity> billImages = new ArrayList<>();
        //组装影像清单
        List<ImageEntity> images = request.getEntities().stream().map(imageDTO -> {
            ImageEntity imageE = new ImageEntity();
            BeanUtils.copyProperties(imageDTO, imageE);

            imageE.setBatchNo(batchNo);
            imageE.setTenantId(authorizedUser.getTenantId());

            // A DTO that already carries a bill code, copied over by copyProperties, is treated as
            // an attachment; that code is then replaced by the request's at the end of the lambda.
            if (ValidatorUtil.isNotEmpty(imageE.getBillCode())) {
                imageE.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                imageE.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                imageE.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                billImages.add(imageE);
            } else {
                //单据号以2位或4位大写字母结尾的，作为附件，不进行ocr识别
                Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
                Matcher matcher = pattern.matcher(request.getBillCode());
                if (matcher.find()) {
                    imageE.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                    imageE.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                    imageE.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    billImages.add(imageE);
                } else {
                    //费用单且单据号以M结尾的，加入到附件
                    if ("expensesBill".equals(baseBillEntity.getBillTypeCode()) &&
                            (request.getBillCode().endsWith("M"))) {
                        imageE.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                        imageE.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                        imageE.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                        // Same value as the entityCode that toAnnex puts into the recognition
                        // data.
                        imageE.setTicketCode("ticketAttachment");
                        billImages.add(imageE);
                    } else {
                        // No image type is set here, so it keeps whatever copyProperties took from
                        // the DTO.
                        imageE.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                        imageE.setRecStatus(RecStatusEnum.NOT_REC.getCode());
                    }
                }
            }
            // Fields from here on are set for every image, whatever branch classified it.
            imageE.setBillCode(request.getBillCode());
            imageE.setBillEntityCode(baseBillEntity.getBillTypeCode());
            imageE.setStatus(ImageStatusEnum.NORMAL.getCode());
            imageE.setIsManualUnhook(YesOrNoEnum.NO.getCode());
            imageE.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
            imageE.setReturnStatus(imageReturnStatus);
            imageE.setFileUrlLocal("-");
            imageE.setCreateUserCode(authorizedUser.getUserCode());
            imageE.setCreateUserId(authorizedUser.getId());
            imageE.setCreateUserName(authorizedUser.getUsername());

            imageE.setCreateTime(new Date());
            return imageE;
        }).collect(Collectors.toList());
        //保存影像
        List<Long> imageIds;
        if (imageEntity == null) {
            imageIds = imageService.saveImages(images);
        } else {
            imageIds = imageService.insertImages(imageEntity, images);
        }
        // The copy thread is started before attachment handling and is not awaited, so the
        // response can return before files are copied.
        afterSave(images);
        //存在附件时处理附件
        if (ValidatorUtil.isNotEmpty(billImages)) {
            //生成识别信息
            toAnnex(billImages);
            //重新计算排序
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());

            // The notice is sent only when at least one attachment was inserted; bills with only
            // OCR images get none here.
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", authorizedUser.getTenantId());
            mqMessage.put("source", "imageInsertAttach");
            mqMessage.put("createUserId", authorizedUser.getId());
            mqMessage.put("billCode", request.getBillCode());
            //发送消息
            this.rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage);
        }
        // Returns the ids in the list produced by whichever save method ran.
        return CommonResponse.ok("成功", imageIds);
    }

    /**
     * Used by afterSave to obtain a tenant-specific BillImageTicketService for each image instead
     * of the injected one.
     */
    @Autowired
    protected BeanDispatcher beanDispatcher;

    /**
     * 为附件影像生成识别信息
     * @param attachImages
     */
    private void toAnnex(List<ImageEntity> attachImages) {
        if (ValidatorUtil.isEmpty(attachImages)) {
            return;
        }

        // Each attachment gets its own TicketRecogBean holding exactly one recognition entry.
        attachImages.forEach(image -> {
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());

            // The recognition data marks the attachment as already calculated and free of
            // exceptions, since it skips OCR.
            JSONObject discern = new JSONObject();
            discern.put("bill_code", image.getBillCode());
            discern.put("bill_entity_code", image.getBillEntityCode());
            discern.put("system_orig", image.getImageSource());
            discern.put("create_user_code", image.getCreateUserCode());
            discern.put("ticket_type", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            discern.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            discern.put("exception_status", YesOrNoEnum.NO.getCode());
            discern.put("exception_info", "");

            // Called before discern is placed into the bean, so any fields it adds to discern are
            // stored with the recognition info.
            billImageTicketService.setAnnexOrgId(image.getTenantId(), image.getBillCode(), image.getTicketImageId(),
                    discern, null);

            Map<String, Object> data = new HashMap<>();
            data.put("entityCode", "ticketAttachment");
            data.put("recogJson", discern);
            bean.setRecogList(Arrays.asList(data));

            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getId(), image.getBillCode(), image.getBillEntityCode());
            billImageTicketService.insertOrUpdateRecogInfo(bean);
        });
    }

    /**
     * 保存影像后拷贝到本地
     * @param images
     */
    protected void afterSave(List<ImageEntity> images) {
        // A plain thread is started per call; exceptions in it do not reach the caller and the
        // request has already moved on.
        new Thread(() -> {
            if (ValidatorUtil.isEmpty(images)) return;

            //拷贝文件
            images.forEach(entity -> {
                // Dispatching per entity picks the service matching that image's tenant id.
                BillImageTicketService billImageTicketService = beanDispatcher.dispatch(entity.getTenantId(), BillImageTicketService.class);
                billImageTicketService.saveImageLocal(entity);
            });
        }).start();
    }
}
