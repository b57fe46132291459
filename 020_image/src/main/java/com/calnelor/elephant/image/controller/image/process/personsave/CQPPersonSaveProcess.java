/*
 * Saves a batch of personal images for tenant CQP. check rejects an empty entity list, a request
 * not marked private, and any entity missing its category, source, original or processed file URL,
 * or original or processed file type. process maps each ImageDTO to an ImageEntity stamped with
 * the current user, tenant, org data and one shared batch number, then saves the whole list in one
 * imageService.saveImages call. Unlike the default process, it stores typed entities rather than
 * JSON maps and carries no ext data.
 */
package com.calnelor.elephant.image.controller.image.process.personsave;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 个人影像保存
 *
 */
@Dispatch(tenantCode = "CQP")
@Service
public class CQPPersonSaveProcess extends DefaultPersonSaveProcess {

    /**
     * These fields share names with fields in DefaultPersonSaveProcess, so they hide the parent's
     * fields in this class; of them, only imageService is used here.
     */
    @Autowired
    protected ImageService imageService;
    @Autowired
    protected BaseBillService baseBillService;
    @Autowired
    protected NotificationUtils notificationUtils;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected BillImageTicketService billImageTicketService;
    @Autowired
    protected RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected BeanDispatcher beanDispatcher;

    /**
     * A private request has isPublic equal to the NO code, so any other value, null included, is
     * rejected, and each entity must carry all six fields checked in the loop.
     */
    @Override
    protected void check(SaveImageRequest param) throws ValidationException {
        // The parent checks run first, so a non-private request already fails there with a
        // RuntimeException, before the ValidationException below is reached.
        super.check(param);
        //操作对象
        checkEmpty(param.getEntities(), "操作对象不能为空");
        //只允许个人影像
        if (!YesOrNoEnum.NO.getCode().equals(param.getIsPublic()))
            throw new ValidationException("只能上传个人影像");
        for (ImageDTO imageDTO : param.getEntities()) {
            //文件父路径
            checkEmpty(imageDTO.getImageCategory(), "影像目录不能为空");
            //来源
            checkEmpty(imageDTO.getImageSource(), "来源不能为空");
            //原始文件路径
            checkEmpty(imageDTO.getFileUrl(), "原始文件路径不能为空");
            //处理文件路径
            checkEmpty(imageDTO.getFileUrlHandle(), "处理文件路径不能为空");
            //原始文件格式
            checkEmpty(imageDTO.getFileType(), "原始文件类型不能为空");
            //处理文件格式
            checkEmpty(imageDTO.getFileTypeHandle(), "处理文件类型不能为空");
        }
    }

    /**
     * Builds one entity per DTO and saves them all in a single call; the response carries the ids
     * exactly as saveImages returns them.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest param) throws
            RuntimeException {
        //当前用户
        IAuthorizedUser user = UserInfoHolder.get();

        //生成批次号
        String batchNo = Long.toString(System.currentTimeMillis());
        //遍历 生成影像实体列表 批量插入
        List<ImageEntity> imageEntityList = param.getEntities().stream().map(imageDTO -> {
            ImageEntity imageEntity = new ImageEntity();
            // Matching DTO properties are copied first, so the setters below override any value
            // the DTO gave for those fields.
            BeanUtils.copyProperties(imageDTO, imageEntity);
            //有单据号时按附件处理
            if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
                // A non-empty billCode from the DTO makes the image an attachment. This test must
                // run before billCode is set to "-" below, because after that billCode is never
                // empty.
                imageEntity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                imageEntity.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
            }
            imageEntity.setTenantId(user.getTenantId());
            // Every entity in this request gets the same millisecond-timestamp batch number, which
            // groups them as one upload.
            imageEntity.setBatchNo(batchNo);
            imageEntity.setFileOrder(""); //参照页码
            imageEntity.setBillCode("-"); //单据号
            imageEntity.setCreateUserCode(user.getUserCode());
            // Each saved image starts out as needing OCR and not yet recognized.
            imageEntity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());//ocr识别
            imageEntity.setRecStatus(RecStatusEnum.NOT_REC.getCode());//未识别
            imageEntity.setOrgId(param.getOrgId());
            imageEntity.setOrgCode(param.getOrgCode());
            imageEntity.setOrgName(param.getOrgName());
            imageEntity.setIsPublic(YesOrNoEnum.NO.getCode());
            // reserved1 records whether the request named an org: it holds the YES code as text
            // when orgId is non-empty, and the NO code as text otherwise. For example, a null
            // orgId keeps the NO code string.
            String reserved1 = YesOrNoEnum.NO.getCode().toString();
            if (ValidatorUtil.isNotEmpty(param.getOrgId())) {
                reserved1 = YesOrNoEnum.YES.getCode().toString();
            }
            imageEntity.setReserved1(reserved1);
            return imageEntity;
        }).collect(Collectors.toList());
        //批量保存操作
        List<Long> ids = imageService.saveImages(imageEntityList);

        // The ids from saveImages are returned with the success message.
        return CommonResponse.ok("成功", ids);
    }
}
