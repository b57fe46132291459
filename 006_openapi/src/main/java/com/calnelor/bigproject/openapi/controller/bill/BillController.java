/*
 * Exposes the bill endpoints of the BillApi interface and passes each request body unchanged to
 * one of three injected process beans through execute, returning their CommonResponse as is. The
 * two upload endpoints carry @LogApi metadata and first record the request's sales bill number on
 * MyThreadLocal; the lookup endpoint does neither.
 */
package com.calnelor.bigproject.openapi.controller.bill;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.BillApi;
import com.calnelor.bigproject.openapi.client.model.GetSalesbillRequest;
import com.calnelor.bigproject.openapi.client.model.UploadBillPostingStatusRequest;
import com.calnelor.bigproject.openapi.client.model.UploadSalesbillRequest;
import com.calnelor.bigproject.openapi.controller.bill.process.GetSalesbillProcess;
import com.calnelor.bigproject.openapi.controller.bill.process.UploadBillPostingStatusProcess;
import com.calnelor.bigproject.openapi.controller.bill.process.UploadSalesbillDataProcess;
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
public class BillController implements BillApi {

    @Autowired
    private UploadSalesbillDataProcess uploadSalesbillDataProcess;

    @Autowired
    private UploadBillPostingStatusProcess uploadBillPostingStatusProcess;

    @Autowired
    private GetSalesbillProcess getSalesbillProcess;


    /**
     * Lookup by sales bill number; unlike the two upload endpoints, no thread-local bill number is
     * set here.
     */
    @Override
    public CommonResponse getSalesbill(@RequestBody GetSalesbillRequest request) {
        return getSalesbillProcess.execute(request);
    }

    @LogApi(methodCode = "uploadBillData", methodDescription = "结算单上传进项接口",
            systemType = SystemTypeEnum.PURCHASER_OPEN_API,
            isRetry = 0,
            sender = SenderEnum.JANUS,
            receiver = ReceiverEnum.PURCHASER)

    @Override
    public CommonResponse uploadBillData(@RequestBody UploadSalesbillRequest request) {
        // The bill number is read through getSalesBillMain, so the request must carry a main
        // section; a missing one fails here, before the process runs.
        MyThreadLocal.setObject(0L, "", request.getSalesBillMain().getSalesbillNo());
        return uploadSalesbillDataProcess.execute(request);
    }

    @LogApi(methodCode = "uploadBillPostingStatus", methodDescription = "单据记账状态上传进项接口",
            systemType = SystemTypeEnum.PURCHASER_OPEN_API,
            isRetry = 0,
            sender = SenderEnum.JANUS,
            receiver = ReceiverEnum.PURCHASER)

    @Override
    public CommonResponse uploadBillPostingStatus(@RequestBody List<UploadBillPostingStatusRequest> request) {
        // Only the first element's bill number is recorded, so a batch that covers several bills
        // is tagged by its first one; the list must be non-empty or get(0) throws before any
        // validation.
        MyThreadLocal.setObject(0L, "", request.get(0).getSalesbillNo());
        return uploadBillPostingStatusProcess.execute(request);
    }


}
