/*
 * Passes the bill detail request straight to GetBillDataImageDetailProcess and returns its
 * response unchanged.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillDetailBean;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.controller.billdata.process.billdetail.GetBillDataImageDetailProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单据明细（非鉴权）：调阅凭证的租户下，单据数据及其影像张数
 */
@Service
public class NoAuthGetBillDataImageDetailProcess extends AbstractProcess<GetBaseBillDetailRequest, BillDetailBean> {

    @Autowired
    private GetBillDataImageDetailProcess getBillDataImageDetailProcess;

    @Override
    protected CommonResponse<BillDetailBean> process(GetBaseBillDetailRequest request) throws RuntimeException {
        // No check or change is added here; the request reaches the delegate exactly as received,
        // so the delegate's own processing decides the result.
        return getBillDataImageDetailProcess.execute(request);
    }
}
