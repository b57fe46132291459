/*
 * Changes the scanning user recorded on audit bills. process loads the bills for the given codes
 * within the tenant and writes the requested scan user id and name onto each one by bill id. check
 * requires the codes and a scan user id, and does not call super.check.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ReplaceScanUserRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareReplaceScanUserProcess extends AbstractProcess<ReplaceScanUserRequest, Boolean> {

    @Autowired
    private CompareBaseBillService baseBillService;


    @Override
    protected void check(ReplaceScanUserRequest reUploadRequest) throws ValidationException {
        checkEmpty(reUploadRequest.getBillCodes(), "业务单号不能为空!");
        checkEmpty(reUploadRequest.getScanUserId(), "扫描人不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReplaceScanUserRequest reUploadRequest) throws RuntimeException {
        final IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Codes with no bill in the tenant are simply absent from this list, so they are skipped
        // without error.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), reUploadRequest.getBillCodes());
        List<Long> baseBillId =  billEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
        baseBillId.stream().forEach(billId -> {
            // A fresh JSONObject per bill holds the two columns; the name is copied from the
            // request as is, even when it was not supplied.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("scan_user_id",reUploadRequest.getScanUserId());
            jsonObject.put("scan_user_name",reUploadRequest.getScanUserName());
            baseBillService.updateByBillIdSelective(billId,jsonObject);
        });

        // Success is answered whatever the individual updates return, including when no code
        // matched a bill.
        return CommonResponse.ok("成功", true);
    }
}
