/*
 * Exposes two list-based callbacks, one for image invoice status changes and one for invoice
 * bookkeeping status. Each passes the whole request list to its own injected process bean. Both
 * set MyThreadLocal with a zero and an empty string before execute. Their @LogApi values share
 * system type and receiver and differ in method code, description and sender.
 */
package com.calnelor.bigproject.openapi.controller.invoicemain;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.InvoiceMainApi;
import com.calnelor.bigproject.openapi.client.model.BookkeepingStatusChangeRequest;
import com.calnelor.bigproject.openapi.client.model.ImageStatusChangeRequest;
import com.calnelor.bigproject.openapi.controller.invoicemain.process.BookkeepingStateProcess;
import com.calnelor.bigproject.openapi.controller.invoicemain.process.ImageStatusChangeProcess;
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
public class InvoiceMainController implements InvoiceMainApi{


    /**
     * Each endpoint has its own process; the controller only sets the thread-local values and
     * forwards the list.
     */
    @Autowired
    private ImageStatusChangeProcess imageStatusChangeProcess;
    @Autowired
    private BookkeepingStateProcess bookkeepingStateProcess;


    /**
     * 影像发票状态变更接口
     */
    @Override
    @LogApi(methodCode = "imageStatusChange", methodDescription = "影像发票状态变更接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API,isRetry = 0,sender = SenderEnum.IMAGE, receiver = ReceiverEnum.PURCHASER)
    public CommonResponse imageStatusChange(@RequestBody List<ImageStatusChangeRequest> requestList) {
        // The two-argument form is used here with no per-record identifier, as the request body is
        // a list of records rather than one bill.
        MyThreadLocal.setObject(0L,"");
        return imageStatusChangeProcess.execute(requestList);
    }

    /**
     * 发票记账状态接收进项接口
     */
    @Override
    @LogApi(methodCode = "bookkeepingStatusChange", methodDescription = "发票记账状态接收进项接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API,isRetry = 0,sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    public CommonResponse bookkeepingStatusChange(@RequestBody List<BookkeepingStatusChangeRequest> requestList) {
        // Same setup as imageStatusChange; the list goes unchanged to BookkeepingStateProcess,
        // whose check walks every element.
        MyThreadLocal.setObject(0L,"");
        return bookkeepingStateProcess.execute(requestList);
    }


}
