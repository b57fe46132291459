/*
 * Validates a bill-save request and copies the tenant, the user id and the user display name from
 * its billMain into the framework context held by ContextService. check requires billMain and
 * seven of its fields to be non-empty; process then sets the three context keys and returns a
 * success response with no data object.
 */
package com.calnelor.bigproject.openapi.controller.bill.process;

import com.calnelor.bigproject.openapi.client.model.BillMain;
import com.calnelor.bigproject.openapi.client.model.SaveBillDataRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveBillDataProcess extends AbstractApiProcess<SaveBillDataRequest, Boolean> {

    @Autowired
    private ContextService contextService;

    @Override
    protected void check(SaveBillDataRequest request) throws ValidationException {
        super.check(request);
        // billMain is checked first because every later rule dereferences it.
        checkEmpty(request.getBillMain(), "单据对象【billData】不能为空");
        // Each rule throws a ValidationException whose message names the field, so a request
        // missing several fields reports only the first one in this order.
        if (ValidatorUtil.isEmpty(request.getBillMain().getBillCodeType())) {
            throw new ValidationException("单据类型code【billCodeType】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getTenantId())) {
            throw new ValidationException("租户ID【tenantId】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getBillCode())) {
            throw new ValidationException("单据号【billCode】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getTotalAmount())) {
            throw new ValidationException("单据含税金额【totalAmount】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getUserId())) {
            throw new ValidationException("用户【userId】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getUserName())) {
            throw new ValidationException("用户【userName】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getBillMain().getSystemOrig())) {
            throw new ValidationException("系统来源【systemOrig】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(SaveBillDataRequest request) throws RuntimeException {
        BillMain billMain = request.getBillMain();
        contextService.set(ContextKeys.StringKeys.TENANTID_KEY, billMain.getTenantId());
        // The ID key takes a Long, so the user id goes through Long.valueOf; if userId is text
        // that is not a valid long, this throws NumberFormatException.
        contextService.set(ContextKeys.LongKeys.ID, Long.valueOf(billMain.getUserId()));
        contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME,billMain.getUserName());

        return CommonResponse.ok("数据保存成功.");
    }
}
