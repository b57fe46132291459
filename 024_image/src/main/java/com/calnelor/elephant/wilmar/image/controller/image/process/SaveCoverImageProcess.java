/*
 * Saves a scanned cover as a bill image. check requires a non-empty list in which every entry has
 * all the listed fields. process copies only the first entry into an ImageEntity, overrides its
 * status fields with fixed values and stamps it with the current user and tenant. It then saves
 * the entity through ImageService.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveCoverImageProcess extends AbstractProcess<SaveImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        super.check(request);
        // The list itself is checked first so that the per-entry loop below has entries to walk.
        checkEmpty(request.getEntities(),"封面不能为空");
        request.getEntities().forEach(dto -> {
            checkEmpty(dto.getBillCode(), "单据code不能为空");
            checkEmpty(dto.getBatchNo(), "扫描批次号不能为空");
            checkEmpty(dto.getImageCategory(), "影像目录不能为空");
            checkEmpty(dto.getImageSource(), "来源不能为空");
            checkEmpty(dto.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(dto.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(dto.getFileType(), "原始文件类型不能为空");
            checkEmpty(dto.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(dto.getIsPublic(), "是否公共上传不能为空");
        });
    }

    @Override
    protected CommonResponse<Boolean> process(SaveImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Only index 0 is saved; any further entries are validated by check but never copied.
        ImageDTO newImage =  request.getEntities().get(0);
        ImageEntity entity = new ImageEntity();
        // Properties are copied first, so the fixed values set below replace whatever the DTO
        // carried in those fields.
        BeanUtils.copyProperties(newImage, entity);
        // Covers skip OCR, which is consistent with the finished recognition status set below.
        entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
        // 默认为单据
        entity.setImageType(ImageTypeEnum.BILL.getCode());
        // 已识别
        entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
        // 有效
        entity.setStatus(ImageStatusEnum.NORMAL.getCode());
        // 是否手动拆票
        entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
        // 是否异常
        entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        //退回
        entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        // Creator, tenant and creation time are taken from the logged-in user and the clock, and
        // they overwrite any values copied from the DTO.
        entity.setCreateUserId(authorizedUser.getId());
        entity.setCreateUserName(authorizedUser.getUsername());
        entity.setTenantId(authorizedUser.getTenantId());
        entity.setCreateTime(new Date());
        // The entity is wrapped in a one-element list because saveImages works on lists and
        // returns the generated ids.
        List<Long> ids = imageService.saveImages(Arrays.asList(entity));
        // The data flag is true when the save returned at least one id; the message is the success
        // text in both cases.
        return CommonResponse.ok("成功", ids.size() > 0);
    }
}
