/*
 * Validates and stores a request's private images for the current user, then returns the new image
 * ids. The base process is expected to run check before process. check rejects an empty entity
 * list, a request not flagged as private, and any image that lacks a category, source, original or
 * handled file path, or original or handled file type. process copies each DTO onto a new entity,
 * stamps it with shared batch, owner, OCR and recognition defaults, and saves the whole list
 * through the compare image service in one call.
 */
package com.calnelor.elephant.image.controller.compare.image.process.personsave;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 个人影像上传
 */
@Dispatch(isDefault = true)
@Service
public class DefaultComparePersonSaveProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

    @Autowired
    protected CompareImageService imageService;

    @Autowired
    protected CompareBaseBillService baseBillService;

    @Autowired
    protected NotificationUtils notificationUtils;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected CompareBillImageTicketService billImageTicketService;

    @Autowired
    protected RabbitmqUtils rabbitmqUtils;

    @Autowired
    protected BeanDispatcher beanDispatcher;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getEntities(), "操作对象不能为空");

        // Any public flag other than the NO code, including null, is rejected with a plain runtime
        // error.
        if (!YesOrNoEnum.NO.getCode().equals(request.getIsPublic())) {
            throw new RuntimeException("只能上传个人影像");
        }

        // Each DTO must carry all six fields below, because process copies them as they are and
        // does not default any of them.
        for (ImageDTO entity : request.getEntities()) {
            checkEmpty(entity.getImageCategory(), "影像目录不能为空");
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // One batch number, the current epoch milliseconds as text, is shared by every image saved
        // from the same request.
        String batchNo = Long.toString(System.currentTimeMillis());

        List<ImageEntity> images = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            BeanUtils.copyProperties(dto, entity);
            // This test sees the bill code copied from the DTO, so it must run before the bill
            // code is overwritten with "-" below. An image submitted with any bill code is saved
            // as an attachment in both type and category.
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                entity.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
            }
            // Every image gets these fixed values whatever the DTO held: an empty file order, the
            // placeholder bill code "-", the caller's user code as creator, OCR required, not yet
            // recognized, and private.
            entity.setBatchNo(batchNo);
            entity.setFileOrder("");
            entity.setBillCode("-");
            entity.setCreateUserCode(user.getUserCode());
            entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
            entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            entity.setIsPublic(YesOrNoEnum.NO.getCode());
            return entity;
        }).collect(Collectors.toList());

        // All entities are saved in one service call, and the returned ids go to the caller inside
        // a success response.
        List<Long> imageIds = imageService.saveImages(images);

        return CommonResponse.ok("成功", imageIds);
    }
}
