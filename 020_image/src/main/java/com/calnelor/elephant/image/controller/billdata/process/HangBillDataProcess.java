/*
 * Hangs a set of bills for the logged-in user's tenant. check requires bill codes and a hang type,
 * while the reason is optional. process passes these to the bill service and returns the count it
 * reports.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HangBillDataProcess extends AbstractProcess<HangBillRequest, Integer> {

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(HangBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空!");
        checkEmpty(request.getHangType(), "挂起类型不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(HangBillRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The user is checked here rather than in check, so a missing user surfaces as a
        // ValidationException only after the request fields pass.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        int count = baseBillService.hangBill(authorizedUser.getTenantId(), request.getBillCodes(), request.getHangType(), request.getHangReason());
        // The count is returned as it is, so zero still yields a success code.
        return CommonResponse.ok("成功", count);
    }
}
