/*
 * Sends the audit notice for the listed bills of the current tenant; the class comment says it
 * goes to each bill's creator. check refuses an empty code list; process delegates to batchSend
 * and returns its result as the response data.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.NoticeBaseBillRequest;
import com.calnelor.elephant.image.core.domain.bill.impl.BillNoticeCompareServiceImpl;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 财务收单-收票中通知: sends the audit notice of each bill to its creator.
 */
@Service
public class NoticeCompareBillDataProcess extends AbstractProcess<NoticeBaseBillRequest, Object> {

    @Autowired
    private BillNoticeCompareServiceImpl billNoticeCompareService;

    @Override
    protected void check(NoticeBaseBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Object> process(NoticeBaseBillRequest request) throws RuntimeException {
        // batchSend gets null as its third argument, and its result, of whatever type, becomes the
        // data of the success response.
        return CommonResponse.ok("成功", billNoticeCompareService.batchSend(UserInfoHolder.get().getTenantId(), request.getBillCodes(), null));
    }
}
