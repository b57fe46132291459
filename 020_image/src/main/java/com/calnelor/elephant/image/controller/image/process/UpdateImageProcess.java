/*
 * Applies selective updates to a batch of images by primary key. check requires a non-empty list
 * and an imageId on every entry. process copies each DTO into an ImageEntity, updates it, and
 * chooses the response message from the per-entry update counts.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.repository.dao.ImageDao;
import com.calnelor.elephant.image.repository.model.ImageEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 更新图片
 */
@Service
public class UpdateImageProcess extends AbstractProcess<UpdateImageRequest, Boolean> {

    @Autowired
    private ImageDao imageDao;

    @Override
    protected void check(UpdateImageRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        for (ImageDTO entity : request.getEntities()) {
            checkEmpty(entity.getImageId(), "imageId不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateImageRequest request) throws RuntimeException {
        // Entries are updated one at a time in list order, and each result is the count the DAO
        // returned for that entry's update.
        List<Integer> results = request.getEntities().stream().map(dto -> {
            ImageEntity entity = new ImageEntity();
            BeanUtils.copyProperties(dto, entity);
            return imageDao.updateByPrimaryKeySelective(entity);
        }).collect(Collectors.toList());
        // For example, counts [1, 0] give partial success, [1, 1] give full success and [0, 0]
        // give failure. Any count other than 0 or 1 is matched by neither test, so [1, 2] still
        // reports full success.
        if (results.stream().anyMatch(result -> result == 1)) {
            if (results.stream().anyMatch(result -> result == 0)) {
                return CommonResponse.ok("部分更新成功", true);
            } else {
                return CommonResponse.ok("更新成功", true);
            }
        } else {
            return CommonResponse.failed("无记录更新");
        }
    }
}
