/*
 * Returns the cover images of one bill for the logged-in user's tenant: check rejects a request
 * without a bill code, then process resolves the tenant from the current user and asks ImageFacade
 * for that bill's cover list.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取封面影像：租户下业务单的封面影像
 */
@Service
public class GetCoverImageListProcess extends AbstractProcess<GetCoverImageListRequest, List<Image>> {

    @Autowired
    private ImageFacade imageFacade;

    @Override
    protected void check(GetCoverImageListRequest request) throws ValidationException {
        super.check(request);
        this.checkEmpty(request.getBillCode(), "业务单号不能为空!");
    }

    @Override
    protected CommonResponse<List<Image>> process(GetCoverImageListRequest request) throws RuntimeException {
        // The tenant id is taken from the logged-in user rather than from the request; with no
        // user in context the request fails with a validation error asking to log in again.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // EntityMeta.Image.code() names the image entity that the facade looks up.
        return CommonResponse.ok("成功", imageFacade.selectCoverImageList(authorizedUser.getTenantId(), request.getBillCode(), EntityMeta.Image.code()));
    }
}
