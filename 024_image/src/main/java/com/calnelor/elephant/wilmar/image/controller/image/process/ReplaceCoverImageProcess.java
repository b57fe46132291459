/*
 * Takes a bill code from the path and a file URL and name from the body, then finds the bill's
 * cover image in the current tenant. It updates the cover's file URL twice: once through the
 * tenant update with the file suffix and the editing user, and once through the local update. A
 * missing cover, or false from either update, gives a failure.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Points the bill's cover image at a new file.
 */
@Service
public class ReplaceCoverImageProcess extends AbstractKeyProcess<String, UpdateImageRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Override
    protected void check(String billCode, UpdateImageRequest request) throws ValidationException {
        // The base class checks the path key and the request first; here only the file URL is
        // required, and the file name is passed to FileUtils as given.
        super.check(billCode, request);
        if (ValidatorUtil.isEmpty(request.getFileUrl())) {
            throw new ValidationException("文件地址【fileUrl】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(String billCode, UpdateImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        ImageEntity cover = imageService.selectCoverByBillCode(user.getTenantId(), billCode);
        if (cover == null) {
            return CommonResponse.failed("单据没有封面");
        }
        // && short-circuits, so the local update runs only when the first update returns true. If
        // the first update succeeds and the second fails, the first change stays in place while
        // the reply reports failure.
        boolean done = imageService.updateImageFileUrl(user.getTenantId(), cover.getId(), request.getFileUrl(),
                FileUtils.getFileSuffix(request.getFileName()), user.getId(), user.getUsername())
                && imageService.updateImageFileUrlLocal(cover.getId(), request.getFileUrl());
        return done ? CommonResponse.ok("替换成功", true) : CommonResponse.failed("替换失败");
    }
}
