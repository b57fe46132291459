/*
 * Pre-check before an audit is started. It loads the bills named in the request for the caller's
 * tenant. If any are in returned or cancelled data status, it returns a prompt listing those codes
 * and asking whether to force the audit; otherwise it returns an empty string. Both outcomes are
 * successful responses, so callers tell them apart by whether the data is empty.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComparePreCheckBillProcess extends AbstractProcess<BaseBillCommitRequest, String> {

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        // Runs the base checks before requiring a non-empty entity list.
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<String> process(BaseBillCommitRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Codes with no matching bill in this tenant simply do not appear in bills, so they never
        // reach the prompt.
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());
        List<BaseBillEntity> bills = baseBillService.selectBillDataByBillCodes(user.getTenantId(), billCodes);
        List<String> tipBillCodes = bills.stream().filter(
                bill -> BillDataStatusEnum.BEEN_RETURNED.getCode().equals(bill.getBillDataStatus())||
                        BillDataStatusEnum.BEEN_CANCELLED.getCode().equals(bill.getBillDataStatus())
        ).map(bill -> bill.getBillCode()).collect(Collectors.toList());

        if(tipBillCodes!=null&&!tipBillCodes.isEmpty()){
            // Codes are joined with commas in the order the bills were returned, e.g. B1 and B2
            // become "B1,B2".
            String result = String.format("当前提交的数据中含已退回或者已作废状态的单据%s，不建议您发起稽核，请确认是否强制提交稽核。", StringUtils.join(tipBillCodes, ","));
            return CommonResponse.ok("成功", result);
        }
        return CommonResponse.ok("成功", "");
    }
}
