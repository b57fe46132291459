/*
 * Exposes the quality-check (质检) operations on bills, images and tickets as CheckBillApi
 * endpoints. Each method passes its request straight to one process bean's execute and returns
 * that process's response unchanged. No endpoint adds checks or state of its own, so request
 * validation happens in the process classes.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.CheckBillApi;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.HangBillRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckBackReScanImageProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckBillBackReScanProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckBillCommitProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckBillCountInfoProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckSaveCommitTicketProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.CheckSaveInvoiceCoverProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.HangAndReScanTicketProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.HangCheckBillProcess;
import com.calnelor.elephant.wilmar.image.controller.checkbill.process.HangCheckImageProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 质检专用
 */

@ApiV1Image
public class CheckBillController extends BaseController implements CheckBillApi {

    /**
     * Each injected process backs exactly one endpoint of this controller.
     */
    @Autowired
    private CheckBillCommitProcess checkBillCommitProcess;

    @Autowired
    private HangCheckBillProcess hangCheckBillProcess;

    @Autowired
    private CheckBillBackReScanProcess checkBillBackReScanProcess;

    @Autowired
    private CheckBillCountInfoProcess checkBillCountInfoProcess;

    @Autowired
    private HangCheckImageProcess hangCheckImageProcess;

    @Autowired
    private CheckBackReScanImageProcess checkBackReScanImageProcess;

    @Autowired
    private CheckSaveCommitTicketProcess checkSaveCommitTicketProcess;

    @Autowired
    private CheckSaveInvoiceCoverProcess checkSaveInvoiceCoverProcess;

    @Autowired
    private HangAndReScanTicketProcess hangAndReScanTicketProcess;
    /**
     * 通过单据级别质检，ocr生成发票数据
     *
     * @param baseBillCommitRequest
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse<JSONObject> commit(@RequestBody BaseBillCommitRequest baseBillCommitRequest) {
        // This takes the same request type as saveInvoiceCover, but it goes to a different
        // process.
        return checkBillCommitProcess.execute(baseBillCommitRequest);
    }

    /**
     * 挂起质检任务
     *
     * @param hangBillRequest
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse<Integer> hangBill(@RequestBody HangBillRequest hangBillRequest) {
        // This returns the Integer produced by HangCheckBillProcess. commit is the only other
        // endpoint with a typed payload, a JSONObject. The rest return a raw CommonResponse.
        return hangCheckBillProcess.execute(hangBillRequest);
    }

    /**
     * 单据退回重扫
     *
     * @param checkBillBackReScanRequest
     * @return
     */
    @RedisLockMD5
    @Override
    public CommonResponse backReScan(@RequestBody CheckBillBackReScanRequest checkBillBackReScanRequest) {
        // backReScan works on a whole bill through CheckBillBackReScanRequest, while
        // backReScanImage below works on images through CheckBillImageRequest.
        return checkBillBackReScanProcess.execute(checkBillBackReScanRequest);
    }

    /**
     * 获取质检影像信息
     *
     * @param getCountInfoRequest
     * @return
     */
    @Override
    public CommonResponse getCountInfo(GetCountInfoRequest getCountInfoRequest) {
        // This is the only one of the nine endpoints without @RedisLockMD5, and its parameter has
        // no @RequestBody here.
        return checkBillCountInfoProcess.execute(getCountInfoRequest);
    }

    /**
     * 退回重扫
     *
     * @param checkBillImageRequest
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse backReScanImage(@RequestBody CheckBillImageRequest checkBillImageRequest) {
        // backReScanImage and hangImage share CheckBillImageRequest. The endpoint called, not the
        // request, decides which process handles the images.
        return checkBackReScanImageProcess.execute(checkBillImageRequest);
    }

    /**
     * 挂起
     *
     * @param hangImageRequest
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse hangImage(@RequestBody CheckBillImageRequest hangImageRequest) {
        return hangCheckImageProcess.execute(hangImageRequest);
    }

    /**
     * 发票信息
     *
     * @param checkBillTicketRequest
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse saveCommitTicket(@RequestBody CheckSaveCommitTicketRequest checkBillTicketRequest) {
        // The parameter is named checkBillTicketRequest, but its type is
        // CheckSaveCommitTicketRequest. hangAndReScanTicket is the endpoint that takes
        // CheckBillTicketRequest.
        return checkSaveCommitTicketProcess.execute(checkBillTicketRequest);
    }

    @Override
    @RedisLockMD5
    public CommonResponse saveInvoiceCover(@RequestBody BaseBillCommitRequest baseBillCommitRequest) {
        return checkSaveInvoiceCoverProcess.execute(baseBillCommitRequest);
    }

    @Override
    @RedisLockMD5
    public CommonResponse hangAndReScanTicket(@RequestBody CheckBillTicketRequest checkBillTicketRequest) {
        return hangAndReScanTicketProcess.execute(checkBillTicketRequest);
    }
}
