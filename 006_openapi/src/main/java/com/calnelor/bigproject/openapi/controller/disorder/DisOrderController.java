/*
 * Receives the approval-status callback over HTTP and hands the request to
 * ReceiveAuditResultProcess. Before it delegates, its single endpoint sets MyThreadLocal values
 * that include the request's bill code. The @LogApi annotation tags the call with a method code, a
 * system type and a sender and receiver.
 */
package com.calnelor.bigproject.openapi.controller.disorder;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.DisorderApi;
import com.calnelor.bigproject.openapi.client.model.AuditResultDataRequest;
import com.calnelor.bigproject.openapi.controller.disorder.process.ReceiveAuditResultProcess;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1ProjectOpenapi
public class DisOrderController implements DisorderApi{

    /**
     * Injected process that validates and applies the callback; the controller keeps no state of
     * its own and only sets context and forwards.
     */
    @Autowired
    private ReceiveAuditResultProcess receiveAuditResultProcess;




    /**
     * 审批流状态变更 回调
     */
    @Override
    @LogApi(methodCode = "receiveAuditResult", methodDescription = "审批状态接收进项接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API,isRetry = 0,sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    public CommonResponse receiveAuditResult(@RequestBody AuditResultDataRequest requestList) {
        // The bill code is passed as the third value, so the thread-local values are already in
        // place for everything that runs inside execute.
        MyThreadLocal.setObject(0L,"",requestList.getBillCode());
        return receiveAuditResultProcess.execute(requestList);
    }

}
