/*
 * Commits a batch of bills for prepayment and reports counts. Each bill code is first tested with
 * checkCommitStatus, and only codes that pass are sent to BaseBillService.prePaymentCommit. The
 * response summarises how many codes were selected, committed, not committed, and held back by the
 * status check.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.PrePaymentCommitRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrePaymentCommitProcess extends AbstractProcess<PrePaymentCommitRequest, JSONObject> {
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(PrePaymentCommitRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(PrePaymentCommitRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        JSONObject result = new JSONObject();
        List<String> billCodes = request.getBillCodes();
        List<String> commitBillCodes = Lists.newArrayList();
        // Codes are checked one by one, so a duplicate in the request is checked and counted each
        // time it appears.
        for (String billCode : billCodes) {
            boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
            if (commitStatus) {
                commitBillCodes.add(billCode);
            }
        }
        // The filtered list may be empty when no code passes the check; it is still passed to the
        // service.
        int count = baseBillService.prePaymentCommit(authorizedUser.getTenantId(), commitBillCodes);
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        // failedCount covers both codes the service did not commit and codes filtered out above:
        // with 5 codes, 3 passing and 2 committed, it is 5 - 2 = 3.
        result.put("failedCount", billCodes.size() - count);
        // calculateCount is the number rejected by checkCommitStatus alone, 5 - 3 = 2 in that
        // example.
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());
        return CommonResponse.ok("成功", result);
    }
}
