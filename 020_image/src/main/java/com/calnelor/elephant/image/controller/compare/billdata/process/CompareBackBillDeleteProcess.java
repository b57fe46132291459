/*
 * Deletes a bill only when it was sent back by the verify post. It loads the bill by tenant and
 * code, rejects it if it is missing or has another back type, then deletes its data and maps the
 * boolean result to success or failure.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除校验岗退回单据
 */
@Service
public class CompareBackBillDeleteProcess extends AbstractProcess<BackBillDeleteRequest, Integer> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Override
    protected void check(BackBillDeleteRequest request) throws ValidationException {
        // Runs the base checks before the billCode check.
        super.check(request);

        checkEmpty(request.getBillCode(), "billCode不能为空!");
    }

    @Override
    protected CommonResponse<Integer> process(BackBillDeleteRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        Long tenantId = authorizedUser.getTenantId();

        // The lookup is scoped to the current user's tenant, so a code from another tenant is
        // reported as not found.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
        if (null == billEntity) {
            return CommonResponse.failed("没有找到业务单数据");
        }

        // Calling equals on the constant makes a null back type fail this test instead of
        // throwing.
        if(!BackTypeEnum.VERIFY_BACK.getCode().equals(billEntity.getBackType())) {
            return CommonResponse.failed("非校验岗退回单据不可删除");
        }

        // Passes the single code as a one-element list.
        boolean flag = billImageTicketService.deleteBillData(tenantId, Arrays.asList(request.getBillCode()), false);
        if (flag) {
            return CommonResponse.ok("成功");
        }
        return CommonResponse.failed("失败");
    }

}
