/*
 * Declares the bill-level HTTP routes as Spring request mappings on an interface, so an
 * implementing class and any client coded against it share one set of paths, verbs and payload
 * types. Every route is GET or POST and sets produces to application/json, so Spring matches a
 * request to one of them only when its Accept header allows JSON. No parameter carries a binding
 * annotation, so whether each request object is read from the query string or the body is settled
 * by the implementing method. Paths are relative: under a class marked ApiV1Image they begin with
 * /api/image/v1, e.g. /api/image/v1/baseBill/commit.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.wilmar.image.client.model.BackBillGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.wilmar.image.client.model.BatchDownloadCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.BatchReUploadRequest;
import com.calnelor.elephant.wilmar.image.client.model.BillDetailBean;
import com.calnelor.elephant.wilmar.image.client.model.BillSummaryCount;
import com.calnelor.elephant.wilmar.image.client.model.DeleteOtherBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.wilmar.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.HangBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.HookTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.PrePaymentCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReUploadRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReplaceScanUserRequest;
import com.calnelor.elephant.wilmar.image.client.model.SplitBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.UpdateVerifyStatusRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of BaseBillController (under ApiV1Image.PATH).
 */
public interface BaseBillApi {

    /**
     * Returns the bill detail as a typed BillDetailBean, and the same GetBaseBillDetailRequest
     * type also feeds getBackBillOpLog further down, so a field added to it reaches both routes.
     */
    @RequestMapping(value = "/baseBill/getBaseBillDetail",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse<BillDetailBean> getBaseBillDetail(GetBaseBillDetailRequest request);

    /**
     * BaseBillCommitRequest is also taken by CheckBillApi.commit and
     * CheckBillApi.saveInvoiceCover, so a change to that type reaches all three routes even though
     * their paths differ.
     */
    @RequestMapping(value = "/baseBill/commit",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse<JSONObject> commit(BaseBillCommitRequest request);

    /**
     * Returns a raw CommonResponse, so callers get no compile-time payload type; the same
     * BaseBillDeleteRequest also drives prePaymentDelete.
     */
    @RequestMapping(value = "/baseBill/delete",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse delete(BaseBillDeleteRequest request);

    /**
     * The URL segment is countInfo while the Java name is getCountInfo; clients build URLs from
     * the value string, not the method name.
     */
    @RequestMapping(value = "/baseBill/countInfo",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse<BillSummaryCount> getCountInfo(GetCountInfoRequest request);

    /**
     * Declares an Integer payload; CheckBillApi.hangBill takes the same HangBillRequest and
     * returns the same type, but on /checkBill/hangBill.
     */
    @RequestMapping(value = "/baseBill/hangBill",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse<Integer> hangBill(HangBillRequest request);

    @RequestMapping(value = "/baseBill/hookTicket",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse hookTicket(HookTicketRequest request);

    @RequestMapping(value = "/baseBill/orgExtensions",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse orgExtensions(BaseRequest request);

    /**
     * BackBaseBillRequest starts its billCodes as an empty list, so a request that omits that
     * field reaches the handler with an empty list rather than null.
     */
    @RequestMapping(value = "/baseBill/backBaseBill", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse backBaseBill(BackBaseBillRequest request);

    @RequestMapping(value = "/baseBill/updateVerifyStatus",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse updateVerifyStatus(UpdateVerifyStatusRequest request);

    /**
     * The {keyCode} template captures one path segment, so GET /baseBill/getBillCode/ABC gives
     * keyCode the value ABC; a value containing a slash splits into extra segments and misses this
     * route.
     */
    @RequestMapping(value = "/baseBill/getBillCode/{keyCode}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBillCode(String keyCode, BaseRequest request);

    @RequestMapping(value = "/baseBill/getBillTypeList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBillTypeList(GetBillTypeListRequest request);

    @RequestMapping(value = "/baseBill/prePaymentCommit", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse prePaymentCommit(PrePaymentCommitRequest request);

    @RequestMapping(value = "/baseBill/prePaymentDelete", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse prePaymentDelete(BaseBillDeleteRequest request);

    /**
     * Here the bill code sits in the middle of the path, e.g. POST /baseBill/B001/reCheck gives
     * billCode B001; TicketApi.reCheck is a separate route on /ticket/reCheck.
     */
    @RequestMapping(value = "/baseBill/{billCode}/reCheck", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reCheck(String billCode, BaseRequest request);

    /**
     * ReUploadRequest is shared with onlyResetLevel at the end of this interface, so both routes
     * accept exactly the same fields.
     */
    @RequestMapping(value = "/baseBill/reUpload", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reUpload(ReUploadRequest request);

    @RequestMapping(value = "/baseBill/getDetailResourceCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getDetailResourceCode(GetDetailResourceCodeRequest request);

    /**
     * Unlike most write routes here, the payload type is declared, as JSONObject, so its keys are
     * still not checked at compile time.
     */
    @RequestMapping(value = "/baseBill/handleBackBill", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse<JSONObject> handleBackBill(HandleBackBillRequest request);

    @RequestMapping(value = "/baseBill/getTicketList", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse getTicketList(GetTicketListRequest request);

    @RequestMapping(value = "/baseBill/backBillDelete", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse backBillDelete(BackBillDeleteRequest request);

    @RequestMapping(value = "/baseBill/replaceScanUser", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse<Boolean> replaceScanUser(ReplaceScanUserRequest request);

    @RequestMapping(value = "/baseBill/split",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse split(SplitBillRequest request);

    @RequestMapping(value = "/baseBill/groupUser", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse groupUser(BaseRequest request);

    /**
     * A GET that reuses GetBaseBillDetailRequest and answers with a JSONObject, so the shape of
     * the returned log is not fixed by a Java type.
     */
    @RequestMapping(value = "/baseBill/getBackBillOpLog", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse<JSONObject> getBackBillOpLog(GetBaseBillDetailRequest request);

    @RequestMapping(value = "/baseBill/reGenerateCover", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reGenerateCover(ReGenerateCoverRequest request);

    @RequestMapping(value = "/baseBill/backBillGenerateCover", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse backBillGenerateCover(BackBillGenerateCoverRequest request);

    @RequestMapping(value = "/baseBill/deleteOther", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse deleteOther(String billCode, DeleteOtherBillRequest request);

    @RequestMapping(value = "/baseBill/batchReUpload", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse batchReUpload(BatchReUploadRequest request);

    /**
     * Takes a list of bill codes; mapping it to POST lets that list travel in a request body
     * instead of a query string.
     */
    @RequestMapping(value = "/baseBill/batchDownloadCover", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse batchDownloadCover(BatchDownloadCoverRequest request);

    /**
     * Same request type as reUpload but a separate path, so the two handlers can treat one
     * ReUploadRequest shape differently.
     */
    @RequestMapping(value = "/baseBill/onlyResetLevel", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse onlyResetLevel(ReUploadRequest request);
}
