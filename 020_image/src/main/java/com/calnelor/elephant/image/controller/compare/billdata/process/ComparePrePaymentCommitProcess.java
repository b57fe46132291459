/*
 * Handles a prepayment commit for a list of bill codes under the logged-in user's tenant. After
 * the inherited checks and a billCodes emptiness check, process reads the current user, keeps only
 * the bills whose commit status check passes, commits those through the base bill service, and
 * returns selected, successful, failed and status-rejected counts.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.PrePaymentCommitRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComparePrePaymentCommitProcess extends AbstractProcess<PrePaymentCommitRequest, JSONObject> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private CompareTicketService ticketService;

    @Override
    protected void check(PrePaymentCommitRequest request) throws ValidationException {
        super.check(request);
        // Runs after the inherited checks, so every request reaching process has passed both.
        this.checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(PrePaymentCommitRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a user there is no tenant id for the status checks or the commit, so the request
        // is rejected.
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        JSONObject result = new JSONObject();
        List<String> billCodes = request.getBillCodes();
        List<String> commitBillCodes = Lists.newArrayList();
        //只提交提票状态校验通过的账单
        for(String billCode : billCodes) {
           // Each bill is checked on its own, so duplicate codes in the request are checked and
           // counted twice.
           boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
           if(commitStatus)
               commitBillCodes.add(billCode);
        }

        int count = baseBillService.prePaymentCommit(authorizedUser.getTenantId(), commitBillCodes);

        //组装返回参数
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        // Failed counts skipped and uncommitted bills together: with 5 selected, 3 passing and 2
        // committed, failedCount is 3.
        result.put("failedCount", billCodes.size() - count);
        // Only the bills dropped by the status check are counted here, 2 in that example.
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());
        return CommonResponse.ok("成功", result);
    }
}
