/*
 * Validates that bill codes and a verify status are present, then hands them, with the optional
 * type and reason, to BaseBillService.updateVerifyStatus for the current user's tenant.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.UpdateVerifyStatusRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sets the verify status of the bills.
 */
@Service
public class UpdateBillVerifyStatusProcess extends AbstractProcess<UpdateVerifyStatusRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(UpdateVerifyStatusRequest request) throws ValidationException {
        super.check(request);
        // Each required value is checked separately, with a message naming the missing field. Type
        // and reason are not checked and may be null.
        if (ValidatorUtil.isEmpty(request.getBillCodes())) {
            throw new ValidationException("单据号集合【billCodes】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getVerifyStatus())) {
            throw new ValidationException("审核状态【verifyStatus】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateVerifyStatusRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        // The response is always ok with 修改成功. Whatever the service returns, including false, is
        // passed as the data, so callers must read the data to learn the outcome.
        return CommonResponse.ok("修改成功", baseBillService.updateVerifyStatus(tenantId, request.getBillCodes(),
                request.getVerifyStatus(), request.getType(), request.getReason()));
    }
}
