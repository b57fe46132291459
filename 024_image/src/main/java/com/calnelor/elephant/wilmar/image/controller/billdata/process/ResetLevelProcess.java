/*
 * Runs BillImageTicketService.onlyRestlevel for one bill code under the caller's tenant. It first
 * requires that a bill code is present and that a logged-in user can be read.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ReUploadRequest;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResetLevelProcess extends AbstractProcess<ReUploadRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(ReUploadRequest reUploadRequest) throws ValidationException {
        // Base validation runs first. This process uses only the bill code of the shared re-upload
        // request, and an empty one is rejected.
        super.check(reUploadRequest);
        if (ValidatorUtil.isEmpty(reUploadRequest.getBillCode())) {
            throw new ValidationException("参数不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ReUploadRequest reUploadRequest) throws RuntimeException {

        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // With no user in context there is no tenant to scope the reset, so the request fails and
        // asks the caller to log in again.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        String billCode = reUploadRequest.getBillCode();
        // The whole reset is delegated. This method adds only the tenant and bill code and returns
        // a fixed success message once the call completes.
        billImageTicketService.onlyRestlevel(authorizedUser.getTenantId(), billCode);
        return CommonResponse.ok("重算层级成功");
    }
}
