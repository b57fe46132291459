/*
 * Exposes the image-invoice receive endpoint. It takes an untyped JSON list from the body, seeds
 * the thread-local key and passes the list straight to ReceiveImageDataProcess.
 */
package com.calnelor.bigproject.openapi.controller.scaninvoice;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.ScanInvoiceApi;
import com.calnelor.bigproject.openapi.controller.scaninvoice.process.ReceiveImageDataProcess;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 影像发票接收进项接口
 */
@ApiV1ProjectOpenapi
public class ScanInvoiceController implements ScanInvoiceApi {
    /**
     * This process bean's execute does all the work; the controller adds no checks of its own.
     */
    @Autowired
    private ReceiveImageDataProcess receiveImageDataProcess;


    /**
     * 影像发票接收进项接口
     */
    @LogApi(methodCode = "receiveImageData", methodDescription = "影像接收", systemType = SystemTypeEnum.PURCHASER_OPEN_API, isRetry = 0, sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    @Override
    public CommonResponse receiveImageData(@RequestBody List<Object> request){
        //设置MyThreadLocal默认主键
        MyThreadLocal.setObject(0l, "");
        // The body is declared as List<Object>, so no field-level validation happens here.
        // Whatever the process returns, including a failed response on a queue error, goes back
        // unchanged.
        return receiveImageDataProcess.execute(request);
    }


}
