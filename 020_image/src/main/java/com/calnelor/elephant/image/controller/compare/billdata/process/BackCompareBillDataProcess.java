/*
 * Validates that bill codes are present and passes them to
 * CompareBillService.resetAuditAndPushMainBill, along with the current user's tenant id, tenant
 * code, user id and username. The response is ok with the service's return value as data, so a
 * false result still arrives under 成功.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BackCompareBillRequest;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 稽核单据回退: resets the audit of the bills and pushes them back to the main bill flow.
 */
@Service
public class BackCompareBillDataProcess extends AbstractProcess<BackCompareBillRequest, Boolean> {

    @Autowired
    private CompareBillService compareBillService;

    @Override
    protected void check(BackCompareBillRequest request) throws ValidationException {
        super.check(request);
        // An empty list is refused before the service is called.
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BackCompareBillRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        return CommonResponse.ok("成功", compareBillService.resetAuditAndPushMainBill(user.getTenantId(), user.getTenantCode(),
                request.getBillCodes(), user.getId(), user.getUsername()));
    }
}
