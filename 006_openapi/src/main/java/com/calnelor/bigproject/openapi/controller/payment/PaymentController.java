/*
 * Exposes the payment-status upload endpoint. It takes a JSON list of status records from the
 * request body, seeds the thread-local key and passes the list unchanged to
 * PaymentStatusUploadProcess. It returns that process's response as is.
 */
package com.calnelor.bigproject.openapi.controller.payment;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.PaymentApi;
import com.calnelor.bigproject.openapi.client.model.PaymentStatusUploadRequest;
import com.calnelor.bigproject.openapi.controller.payment.process.PaymentStatusUploadProcess;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1ProjectOpenapi
public class PaymentController implements PaymentApi  {
    @Autowired
    private PaymentStatusUploadProcess paymentStatusUploadProcess;
    /**
     * 付款状态接收进项接口
     */
    @LogApi(methodCode = "paymentStatusUpload", methodDescription = "付款状态接收进项接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API, isRetry = 0, sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    @Override
    public CommonResponse paymentStatusUpload(@RequestBody List<PaymentStatusUploadRequest> request){
        //设置MyThreadLocal默认主键
        MyThreadLocal.setObject(0l,"");
        // Queue send failures come back as a failed CommonResponse built in the process class, not
        // as an exception thrown from this method.
        return paymentStatusUploadProcess.execute(request);
    }

}
