/*
 * Turns a bill-based retry request into the operations re-transform request, copying only the bill
 * codes and the compare flag, and returns that process's response unchanged.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ReTransformBillsRequest;
import com.calnelor.elephant.image.client.model.ReTransformRequest;
import com.calnelor.elephant.image.controller.devops.process.ReTransformProcess;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 失败文件重新发起转换：单据下转换失败的文件重新发起转换（运维重转换的单据形式）
 */
@Service
public class ReTransformBillsProcess extends AbstractProcess<ReTransformBillsRequest, Boolean> {

    @Autowired
    private ReTransformProcess reTransformProcess;

    @Override
    protected void check(ReTransformBillsRequest request) throws ValidationException {
        super.check(request);
        // The codes are checked here as well, so an empty list is refused before any
        // ReTransformRequest is built.
        checkEmpty(request.getBillCodes(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReTransformBillsRequest request) throws RuntimeException {
        ReTransformRequest reTransformRequest = new ReTransformRequest();
        reTransformRequest.setBillCodes(request.getBillCodes());
        reTransformRequest.setCompare(request.isCompare());
        // This goes through the delegate's execute entry point, as an outside caller would, rather
        // than calling its process method directly.
        return reTransformProcess.execute(reTransformRequest);
    }
}
