/*
 * Deletes audit bills by code for the current tenant through the ticket service, with the final
 * argument fixed to true; check requires a non-empty list of codes.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 运维稽核单据删除: deletes the whole bills with their images and tickets, whatever their status.
 */
@Service
public class CompareOperationDeleteBillProcess extends AbstractProcess<BaseBillDeleteRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(BaseBillDeleteRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BaseBillDeleteRequest request) throws RuntimeException {
        // The user is taken from UserInfoHolder without a null test, so this path needs a
        // signed-in user; a false result from deleteBillData becomes a failed 删除失败 response rather
        // than an exception.
        boolean result = billImageTicketService.deleteBillData(UserInfoHolder.get().getTenantId(), request.getBillCodes(), true);
        return result ? CommonResponse.ok("删除成功", true) : CommonResponse.failed("删除失败");
    }
}
