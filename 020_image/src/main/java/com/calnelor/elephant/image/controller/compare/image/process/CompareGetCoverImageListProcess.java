/*
 * Returns the cover images of a compare bill for the current user's tenant. The check step
 * requires a bill code, and processing reads the logged-in user, asks CompareImageFacade for that
 * tenant's cover list under the code, and wraps the list in a success response.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.core.facade.application.compare.image.CompareImageFacade;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Compare端 - 获取封面详细信息
 */
@Service
public class CompareGetCoverImageListProcess
        extends AbstractProcess<GetCoverImageListRequest, List<CompareImage>> {

    @Autowired
    private CompareImageFacade compareImageFacade;

    @Override
    protected void check(GetCoverImageListRequest request) throws ValidationException {
        // Only the bill code is validated, because it is the only request field that processing
        // reads.
        this.checkEmpty(request.getBillCode(), "业务单号不能为空!");
    }

    @Override
    protected CommonResponse<List<CompareImage>> process(GetCoverImageListRequest request)
            throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing login context is reported as a validation error asking the user to sign in
        // again, before the tenant id is read.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        List<CompareImage> compareImageList = compareImageFacade
                .selectCoverImageList(authorizedUser.getTenantId(), request.getBillCode());

        return CommonResponse.ok("成功", compareImageList);
    }
}
