/*
 * Replaces the file of a compare bill's cover image with a new one. The check step requires a
 * non-empty entity list. Processing looks up the cover by bill code for the user's tenant and
 * returns a failed response when there is none. Otherwise it updates the cover's handled URL and
 * type and records the user's id and name.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * compare端 封面替换
 */
@Service
public class CompareReplaceCoverImageProcess extends AbstractKeyProcess<String, UpdateImageRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Override
    protected void check(String billCode, UpdateImageRequest request) throws ValidationException {
        super.check(billCode, request);
        this.checkEmpty(request.getEntities(), "封面不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(String billCode, UpdateImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageEntity entity = imageService.selectCoverByBillCode(authorizedUser.getTenantId(), billCode);

        if (entity == null) {
            return CommonResponse.failed("当前单据没有封面无法替换");
        }

        // Only the last entry is used and earlier entries are ignored; for example, with three
        // entries the third supplies the URL and type.
        ImageDTO newImage = request.getEntities().get(request.getEntities().size() - 1);
        // Only the handled URL and type change on the existing cover record, and the boolean
        // result of the update becomes the response data.
        boolean result = imageService.updateImageFileUrl(
                authorizedUser.getTenantId(),
                entity.getId(),
                newImage.getFileUrlHandle(),
                newImage.getFileTypeHandle(),
                authorizedUser.getId(),
                authorizedUser.getUsername());
        return CommonResponse.ok("成功", result);
    }
}
