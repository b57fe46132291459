/*
 * Exposes the check-bill API by implementing CheckBillApi and passing each request straight to one
 * injected process bean. No method adds logic of its own: validation, lookups and updates all live
 * in the process classes, and the controller returns whatever CommonResponse their execute call
 * yields. Several endpoints share request types. commit and saveInvoiceCover both take
 * BaseBillCommitRequest, and hangImage and backReScanImage both take CheckBillImageRequest. So the
 * method that is called, not the payload type, decides which process runs.
 */
package com.calnelor.elephant.image.controller.checkbill;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.CheckBillApi;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.checkbill.process.CheckBackReScanImageProcess;
import com.calnelor.elephant.image.controller.checkbill.process.CheckBillBackReScanProcess;
import com.calnelor.elephant.image.controller.checkbill.process.CheckBillCommitProcess;
import com.calnelor.elephant.image.controller.checkbill.process.CheckBillCountInfoProcess;
import com.calnelor.elephant.image.controller.checkbill.process.CheckSaveCommitTicketProcess;
import com.calnelor.elephant.image.controller.checkbill.process.CheckSaveInvoiceCoverProcess;
import com.calnelor.elephant.image.controller.checkbill.process.HangAndReScanTicketProcess;
import com.calnelor.elephant.image.controller.checkbill.process.HangCheckBillProcess;
import com.calnelor.elephant.image.controller.checkbill.process.HangCheckImageProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class CheckBillController extends BaseController implements CheckBillApi {

    /**
     * Each of the nine injected processes serves exactly one endpoint below, so adding an endpoint
     * means adding a process field and a one-line delegating method.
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

    @Override
    public CommonResponse<JSONObject> commit(@RequestBody BaseBillCommitRequest request) {
        // A bill commit goes to CheckBillCommitProcess, and the response carries a JSONObject
        // payload.
        return checkBillCommitProcess.execute(request);
    }

    @Override
    public CommonResponse<Integer> hangBill(@RequestBody HangBillRequest request) {
        // Hanging a whole bill goes to HangCheckBillProcess, whose response carries an Integer
        // payload.
        return hangCheckBillProcess.execute(request);
    }

    @Override
    public CommonResponse backReScan(@RequestBody CheckBillBackReScanRequest request) {
        // Whole-bill return goes to CheckBillBackReScanProcess, which marks both the bill's check
        // status and its data status as returned in one update.
        return checkBillBackReScanProcess.execute(request);
    }

    @Override
    public CommonResponse getCountInfo(GetCountInfoRequest request) {
        return checkBillCountInfoProcess.execute(request);
    }

    @Override
    public CommonResponse backReScanImage(@RequestBody CheckBillImageRequest request) {
        // Single-image return goes to CheckBackReScanImageProcess, which refuses hung images and
        // may also mark the bill's check status returned once every counted image is back.
        return checkBackReScanImageProcess.execute(request);
    }

    @Override
    public CommonResponse hangImage(@RequestBody CheckBillImageRequest request) {
        // Takes the same request type as backReScanImage but is handled by HangCheckImageProcess.
        return hangCheckImageProcess.execute(request);
    }

    @Override
    public CommonResponse saveCommitTicket(@RequestBody CheckSaveCommitTicketRequest request) {
        return checkSaveCommitTicketProcess.execute(request);
    }

    @Override
    public CommonResponse saveInvoiceCover(@RequestBody BaseBillCommitRequest request) {
        // Takes the same request type as commit but is handled by CheckSaveInvoiceCoverProcess.
        return checkSaveInvoiceCoverProcess.execute(request);
    }

    @Override
    public CommonResponse hangAndReScanTicket(@RequestBody CheckBillTicketRequest request) {
        // Handled by HangAndReScanTicketProcess using a ticket-level request.
        return hangAndReScanTicketProcess.execute(request);
    }
}
