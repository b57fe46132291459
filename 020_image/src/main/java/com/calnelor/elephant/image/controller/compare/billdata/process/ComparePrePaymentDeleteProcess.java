/*
 * Deletes audit bills by code for the signed-in user's tenant through the ticket service, with the
 * final argument fixed to true. check requires bill codes. process rejects a missing user with a
 * ValidationException and turns a false result into a failed response with 无记录删除, the message for
 * nothing removed.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComparePrePaymentDeleteProcess extends AbstractProcess<BaseBillDeleteRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        boolean result = billImageTicketService.deleteBillData(authorizedUser.getTenantId(), request.getBillCodes(), true);
        if (result) {
            return CommonResponse.ok("删除成功", true);
        }
        // A false result is reported as a failure response rather than thrown, so callers have to
        // read the response status.
        return CommonResponse.failed("无记录删除");
    }
}
