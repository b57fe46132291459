/*
 * check requires both the bill code and the bill type code. process looks the code up in the
 * user's tenant and returns an existing bill's id untouched, so repeating the call with the same
 * code gives back the same id. Otherwise it fills a column map from the request and the signed-in
 * user and hands it to insertBillData under the bill type code.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CompareSaveBillH5Request;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.IsPublic;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 移动端保存稽核单据: answers the id of the tenant's audit bill with this code, creating it for the
 * scanning user, to be submitted, when it does not exist yet.
 */
@Service
public class CompareSaveBillH5Process extends AbstractProcess<CompareSaveBillH5Request, Long> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected void check(CompareSaveBillH5Request request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空");
        checkEmpty(request.getBillTypeCode(), "billTypeCode不能为空");
    }

    @Override
    protected CommonResponse<Long> process(CompareSaveBillH5Request request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        BaseBillEntity bill = baseBillService.selectBaseBillByCode(user.getTenantId(), request.getBillCode());
        // An existing bill is answered as is; its type is not compared with the requested bill
        // type code.
        if (bill != null) {
            return CommonResponse.ok("成功", bill.getId());
        }
        JSONObject create = new JSONObject();
        create.put("bill_code", request.getBillCode());
        create.put("bill_type_code", request.getBillTypeCode());
        create.put("tenant_id", user.getTenantId());
        create.put("tenant_code", user.getTenantCode());
        // The three status columns take fixed codes from the BillDataStatus, CalculateStatus and
        // IsPublic dictionaries.
        create.put("bill_data_status", BillDataStatus._0.getCode());
        create.put("calculate_status", CalculateStatus._1.getCode());
        create.put("is_public", IsPublic._2.getCode());
        // The signed-in user is recorded both as the scanning user and as the creator.
        create.put("scan_user_id", user.getId());
        create.put("scan_user_name", user.getUsername());
        create.put("create_user_code", user.getUserCode());
        create.put("bill_create_user", user.getUserName());
        // Creation time is epoch milliseconds from the local clock.
        create.put("bill_create_time", System.currentTimeMillis());
        // Answers whatever insertBillData returns, used here as the new bill's id.
        return CommonResponse.ok("成功", baseBillService.insertBillData(request.getBillTypeCode(), create));
    }
}
