/*
 * Compares bills one at a time through CompareBillFacade.processBillCompare for the current user,
 * and sums the counts it returns into the response data.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BatchAuditBillRequest;
import com.calnelor.elephant.image.core.facade.application.compare.bill.CompareBillFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单据稽核: runs the bill comparison of each bill and answers how many bills it handled.
 */
@Service
public class CompareAuditBillProcess extends AbstractProcess<BatchAuditBillRequest, Integer> {

    @Autowired
    private CompareBillFacade compareBillFacade;

    @Override
    protected void check(BatchAuditBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Integer> process(BatchAuditBillRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        int count = 0;
        // Codes are handled in request order, and a repeated code is compared again. An exception
        // for one code ends the loop, so the codes after it are not compared.
        for (String billCode : request.getBillCodes()) {
            Integer handled = compareBillFacade.processBillCompare(user.getTenantId(), user.getId(), user.getUsername(), billCode);
            // A null result adds 0, so codes A, B and C returning 1, null and 1 give a count of 2.
            count += handled == null ? 0 : handled;
        }
        return CommonResponse.ok("成功", count);
    }
}
