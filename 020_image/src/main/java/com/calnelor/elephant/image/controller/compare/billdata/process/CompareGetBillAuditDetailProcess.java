/*
 * Checks that a bill code is present and then returns null in place of a response. The class has
 * no @Service annotation, so unlike the other processes it is not registered as a Spring bean by
 * this code.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;

public class CompareGetBillAuditDetailProcess extends AbstractProcess<GetBaseBillDetailRequest, CompareBillAuditDetailVO> {

    @Autowired
    private CompareBaseBillService compareBaseBillService;

    @Override
    protected void check(final GetBaseBillDetailRequest request) throws ValidationException {
        checkEmpty(request.getBillCode(), "billCode不能为空");
    }

    @Override
    protected CommonResponse<CompareBillAuditDetailVO> process(GetBaseBillDetailRequest request) throws RuntimeException {
        // Returns null, not a CommonResponse, for every request that passes the check.
        return null;
    }
}
