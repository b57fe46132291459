/*
 * Inserts a batch of images and returns their keys. check rejects an empty list and requires every
 * listed field on every DTO. process copies each DTO into an ImageEntity, inserts it and reads the
 * key back from the entity. The response message depends on how many of the returned keys are
 * non-null.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.repository.dao.ImageDao;
import com.calnelor.elephant.image.repository.model.ImageEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存图片
 */
@Service
public class SaveImageProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

    @Autowired
    private ImageDao imageDao;

    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        // All entries are checked before any insert, so one incomplete entry fails the whole batch
        // and nothing is written.
        for (ImageDTO entity : request.getEntities()) {
            checkEmpty(entity.getTenantId(), "租户ID不能为空");
            checkEmpty(entity.getBatchNo(), "扫描批次号不能为空");
            checkEmpty(entity.getImageType(), "业务类型不能为空");
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getRequireOcrFlag(), "是否需要识别不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(entity.getFileOrder(), "文件顺序不能为空");
            checkEmpty(entity.getFileLevel(), "文件level不能为空");
            checkEmpty(entity.getRecStatus(), "处理状态不能为空");
            checkEmpty(entity.getTaskId(), "任务编号不能为空");
            checkEmpty(entity.getCopyCount(), "副本数量不能为空");
            checkEmpty(entity.getRecStartTime(), "识别开始时间不能为空");
            checkEmpty(entity.getRecEndTime(), "识别结束时间不能为空");
            checkEmpty(entity.getOwnerUserId(), "所属人ID不能为空");
            checkEmpty(entity.getOwnerUserName(), "所属人姓名不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
        List<Long> keys = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            BeanUtils.copyProperties(dto, entity);
            // Inserts run one at a time in list order, and the key list keeps that order, so
            // keys[i] belongs to entities[i]. A null key marks an entry for which no key was read
            // back after its insert.
            imageDao.insertSelective(entity);
            return entity.getImageId();
        }).collect(Collectors.toList());
        // For example, keys [5, null] give partial success, [5, 6] give full success and [null,
        // null] give failure. Both success cases return the whole list, including any nulls.
        if (keys.stream().anyMatch(key -> key != null)) {
            if (keys.stream().anyMatch(key -> key == null)) {
                return CommonResponse.ok("部分新增成功", keys);
            } else {
                return CommonResponse.ok("新增成功", keys);
            }
        } else {
            return CommonResponse.failed("无记录新增");
        }
    }
}
