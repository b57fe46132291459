/*
 * Declares the check-stage routes under /checkBill as Spring mappings, all producing
 * application/json. Several reuse base-bill request types: commit and saveInvoiceCover take
 * BaseBillCommitRequest, and hangBill takes HangBillRequest, mirroring BaseBillApi routes of the
 * same Java names on distinct paths.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.HangBillRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of CheckBillController (under ApiV1Image.PATH).
 */
public interface CheckBillApi {

    /**
     * Same name, request type and return type as BaseBillApi.commit, so only the /checkBill prefix
     * in the path separates the two routes.
     */
    @RequestMapping(value = "/checkBill/commit",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse<JSONObject> commit(BaseBillCommitRequest baseBillCommitRequest);

    @RequestMapping(value = "/checkBill/hangBill",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse<Integer> hangBill(HangBillRequest hangBillRequest);

    @RequestMapping(value = "/checkBill/backReScan",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse backReScan(CheckBillBackReScanRequest checkBillBackReScanRequest);

    /**
     * BaseBillApi.getCountInfo declares a BillSummaryCount payload for the same
     * GetCountInfoRequest, while this route returns a raw CommonResponse.
     */
    @RequestMapping(value = "/checkBill/countInfo",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getCountInfo(GetCountInfoRequest getCountInfoRequest);

    /**
     * backReScanImage and hangImage both take CheckBillImageRequest, so one request shape serves
     * both image-level actions.
     */
    @RequestMapping(value = "/checkBill/backReScanImage",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse backReScanImage(CheckBillImageRequest checkBillImageRequest);

    @RequestMapping(value = "/checkBill/hangImage",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse hangImage(CheckBillImageRequest hangImageRequest);

    /**
     * Takes CheckSaveCommitTicketRequest, a different type from the CheckBillTicketRequest used by
     * hangAndReScanTicket below.
     */
    @RequestMapping(value = "/checkBill/saveCommitTicket",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse saveCommitTicket(CheckSaveCommitTicketRequest checkBillTicketRequest);

    /**
     * Reuses BaseBillCommitRequest, the same entity list that commit takes.
     */
    @RequestMapping(value = "/checkBill/saveInvoiceCover",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse saveInvoiceCover(BaseBillCommitRequest baseBillCommitRequest);

    @RequestMapping(value = "/checkBill/hangAndReScanTicket",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse hangAndReScanTicket(CheckBillTicketRequest checkBillTicketRequest);
}
