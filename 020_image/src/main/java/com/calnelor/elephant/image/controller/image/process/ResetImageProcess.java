/*
 * Restores an image's handled file: the image is loaded by key within the user's tenant, images
 * that were never edited are refused, and ImageService is asked to undo the edit.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Undoes the edits (rotate, cut) of an image: its handled file goes back to the one kept as the
 * original handled file.
 */
@Service
public class ResetImageProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Override
    protected CommonResponse<Boolean> process(Long imageId, BaseRequest request) throws RuntimeException {
        ImageEntity image = imageService.selectOne(UserInfoHolder.get().getTenantId(), imageId);
        if (image == null) {
            return CommonResponse.failed("影像不存在");
        }
        // An empty origin file URL is taken to mean the image was never modified, so there is
        // nothing to reset to and a failed response is returned.
        if (ValidatorUtil.isEmpty(image.getFileUrlOrigin())) {
            return CommonResponse.failed("影像未修改过");
        }
        // The tenant id is read from the loaded image; a false result from unCoverImage becomes a
        // failed response rather than an exception.
        return imageService.unCoverImage(image.getTenantId(), imageId) ? CommonResponse.ok("重置成功", true) : CommonResponse.failed("重置失败");
    }
}
