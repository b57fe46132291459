/*
 * Returns the audit comparison detail of one bill for the current user's tenant. check refuses a
 * request without a bill code; process passes the tenant id and code to
 * CompareBillFacade.getCompareBillAuditDetail and wraps the result in a successful response.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;
import com.calnelor.elephant.image.core.facade.application.compare.bill.CompareBillFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取稽核单据比对详情.
 */
@Service
public class GetCompareBillAuditDetailProcess extends AbstractProcess<GetBaseBillDetailRequest, CompareBillAuditDetailVO> {

    @Autowired
    private CompareBillFacade compareBillFacade;

    @Override
    protected void check(GetBaseBillDetailRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空");
    }

    @Override
    protected CommonResponse<CompareBillAuditDetailVO> process(GetBaseBillDetailRequest request) throws RuntimeException {
        // The facade's result is wrapped without inspection, so process itself never returns a
        // failed response, even for a code that matches no bill.
        return CommonResponse.ok("成功", compareBillFacade.getCompareBillAuditDetail(UserInfoHolder.get().getTenantId(), request.getBillCode()));
    }
}
