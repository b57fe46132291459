/*
 * Declares the HTTP contract for base-bill operations under the /compare/baseBill prefix. Each
 * method maps one route and takes a request model; getBillCode also takes a path variable. Each
 * returns the shared CommonResponse wrapper as JSON. The Swagger annotations only document each
 * route and the two header tokens it lists, and add no behaviour. Reads mostly use GET and state
 * changes use POST, though getCompareBillAuditDetail reads over POST. Several request models are
 * reused across routes, so editing one model changes the input contract of every route that takes
 * it.
 */
package com.calnelor.elephant.image.client.api.compare;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BackCompareBillRequest;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BatchAuditBillRequest;
import com.calnelor.elephant.image.client.model.CompareSaveBillH5Request;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.client.model.NoticeBaseBillRequest;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
import com.calnelor.elephant.image.client.model.ReplaceScanUserRequest;
import com.calnelor.elephant.image.client.model.SplitBillRequest;
import com.calnelor.elephant.image.client.model.UpdateVerifyStatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The tags value groups all these operations under one heading in the generated API docs. The
 * interface has no state and no default methods, so all behaviour lives in whatever implements it.
 */
@Api(value = "baseBill", description = "the baseBill API", tags = { "baseBill" })
public interface CompareBaseBillApi {

    // Maps POST /compare/baseBill/back; its summary describes returning a bill that failed
    // sign-off. It takes the same BackBaseBillRequest as pendingBackBaseBill, so field or
    // constraint changes to that model affect both routes. Like the other methods, it declares no
    // @RequestBody here, so under Spring's defaults the model binds from request parameters rather
    // than a JSON body unless the implementing method says otherwise.
    @ApiOperation(value = "签收不合格退回", notes = "签收不合格退回", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/back",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse backBaseBill(@ApiParam(value = "request" ,required=true) @Valid BackBaseBillRequest request);

    // POST /backBillDelete deletes returned bills. It uses its own BackBillDeleteRequest rather
    // than the BaseBillDeleteRequest shared by delete and prePaymentDelete, so the two deletion
    // paths are validated independently.
    @ApiOperation(value = "退回单据删除", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/backBillDelete",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse backBillDelete(@ApiParam(value = "request" ,required=true) @Valid BackBillDeleteRequest request);

    // POST /commit submits bills in batch. @Valid marks the BaseBillCommitRequest for bean
    // validation, so a constraint violation is rejected during argument binding, before the
    // handler body runs.
    @ApiOperation(value = "单据批量提交", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/commit",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse commit(@ApiParam(value = "request" ,required=true) @Valid BaseBillCommitRequest request);

    // POST /delete deletes bills in batch. It shares BaseBillDeleteRequest with prePaymentDelete,
    // so the two accept identical payloads and only the path decides which operation runs.
    @ApiOperation(value = "单据批量删除", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/delete",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse delete(@ApiParam(value = "request" ,required=true) @Valid BaseBillDeleteRequest request);

    // GET /getBackBillOpLog reads the status operation log of a returned bill. It reuses
    // GetBaseBillDetailRequest, the same model as getBaseBillDetail and getCompareBillAuditDetail,
    // so all three accept the same fields.
    @ApiOperation(value = "获取退回单据状态操作记录", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getBackBillOpLog",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse getBackBillOpLog(@ApiParam(value = "request" ,required=true) @Valid GetBaseBillDetailRequest request);

    // GET /getBaseBillDetail returns a bill's details. Because it is a GET, its model is filled
    // from query parameters, unlike getCompareBillAuditDetail, which takes the same model over
    // POST.
    @ApiOperation(value = "获取单据详情详情", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getBaseBillDetail",
        produces = { "application/json" },
        method = {RequestMethod.GET})
    CommonResponse getBaseBillDetail(@ApiParam(value = "request" ,required=true) @Valid GetBaseBillDetailRequest request);

    // This is the only route with a path variable: GET /getBillCode/{keyCode} fetches a bill
    // number. keyCode comes from the URL segment, so /getBillCode/A1 binds "A1", while the
    // BaseRequest fields bind separately. A request that lacks the segment does not match this
    // mapping.
    @ApiOperation(value = "获取单据号", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getBillCode/{keyCode}",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse getBillCode(@ApiParam(value = "" ,required=true) @PathVariable("keyCode")  String keyCode,@ApiParam(value = "request" ,required=true) @Valid BaseRequest request);

    // GET /getBillTypeList returns the set of bill types. Its documented response message names a
    // data list, but the declared return type is still the generic CommonResponse, so this
    // signature does not fix the shape of the payload.
    @ApiOperation(value = "获取单据类型集合", notes = "获取单据类型集合", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    
    @RequestMapping(value = "/compare/baseBill/getBillTypeList",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse getBillTypeList(@ApiParam(value = "request" ,required=true) @Valid GetBillTypeListRequest request);

    // The route is /countInfo while the method is named getCountInfo, so callers must use the
    // path, not the method name. It returns bill counts for the given GetCountInfoRequest.
    @ApiOperation(value = "获取单据数量", notes = "获取单据数量", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/countInfo",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse getCountInfo(@ApiParam(value = "request" ,required=true) @Valid GetCountInfoRequest request);

    // GET /getDetailResourceCode returns the resource code tied to a bill's detail view. It takes
    // a dedicated request model shared with no other route here.
    @ApiOperation(value = "获取单据详情资源码", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getDetailResourceCode",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse getDetailResourceCode(@ApiParam(value = "request" ,required=true) @Valid GetDetailResourceCodeRequest request);

    // GET /getTicketList returns a list of documents for the supplied GetTicketListRequest. Its
    // binding follows the same query-parameter rules as the other GET routes.
    @ApiOperation(value = "获取单证List", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getTicketList",
        produces = { "application/json" },
        method = {RequestMethod.GET})
    CommonResponse getTicketList(@ApiParam(value = "request" ,required=true) @Valid GetTicketListRequest request);

    // GET /groupUser takes only BaseRequest. Like getBillCode and orgExtensions, it declares no
    // operation-specific input, so its input is limited to what BaseRequest carries.
    @ApiOperation(value = "groupUser", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/groupUser",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse groupUser(@ApiParam(value = "request" ,required=true) @Valid BaseRequest request);

    // POST /handleBackBill processes a returned bill through HandleBackBillRequest. It is a
    // separate route from backBaseBill, which performs the return, and from backBillDelete, which
    // removes returned bills.
    @ApiOperation(value = "处理退回单据", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/handleBackBill",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse handleBackBill(@ApiParam(value = "request" ,required=true) @Valid HandleBackBillRequest request);

    // POST /hangBill suspends a bill, per its summary, using a model specific to this route.
    @ApiOperation(value = "单据挂起", notes = "单据挂起", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/hangBill",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse hangBill(@ApiParam(value = "request" ,required=true) @Valid HangBillRequest request);

    // GET /orgExtensions returns the combined bill fields that belong to the current user's
    // organisation. No organisation parameter is declared; the only input is BaseRequest.
    @ApiOperation(value = "获取当前用户所属组织包含的单据字段（组合）", notes = "获取当前用户所属组织包含的单据字段（组合）", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    
    @RequestMapping(value = "/compare/baseBill/orgExtensions",
        produces = { "application/json" }, 
        method = {RequestMethod.GET})
    CommonResponse orgExtensions(@ApiParam(value = "request" ,required=true) @Valid BaseRequest request);

    // POST /pendingBack is the second route bound to BackBaseBillRequest, and its path differs
    // from the method name pendingBackBaseBill. Because it shares the model with backBaseBill,
    // validation rules added for one apply to both.
    @ApiOperation(value = "代办退回单据", notes = "代办退回单据", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/pendingBack",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse pendingBackBaseBill(@ApiParam(value = "request" ,required=true) @Valid BackBaseBillRequest request);

    // POST /prePaymentDelete deletes prepayment bills in batch with the same BaseBillDeleteRequest
    // as delete. A payload valid for one route is therefore valid for the other.
    @ApiOperation(value = "预付款单据批量删除", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/prePaymentDelete",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse prePaymentDelete(@ApiParam(value = "request" ,required=true) @Valid BaseBillDeleteRequest request);

    // POST /reCheckBill recalculates a bill, per its summary, using ReCheckBillRequest.
    @ApiOperation(value = "重算单据", notes = "重算单据", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/reCheckBill",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse reCheckBill(@ApiParam(value = "request" ,required=true) @Valid ReCheckBillRequest request);

    // POST /replaceScanUser replaces the scanning user on bills, taking ReplaceScanUserRequest.
    @ApiOperation(value = "替换扫描人", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/replaceScanUser",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse replaceScanUser(@ApiParam(value = "request" ,required=true) @Valid ReplaceScanUserRequest request);

    // POST /split splits a bill according to SplitBillRequest.
    @ApiOperation(value = "拆单", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/split",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse split(@ApiParam(value = "request" ,required=true) @Valid SplitBillRequest request);

    // POST /updateVerifyStatus updates the verification and sign-off status carried in
    // UpdateVerifyStatusRequest.
    @ApiOperation(value = "更新核验签收状态", notes = "更新核验签收状态", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/updateVerifyStatus",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse updateVerifyStatus(@ApiParam(value = "request" ,required=true) @Valid UpdateVerifyStatusRequest request);

    // POST /auditBill audits bills. The method name is singular, but the model is
    // BatchAuditBillRequest, so the request may carry several bills.
    @ApiOperation(value = "单据稽核", notes = "单据稽核", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/auditBill",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse auditBill(@ApiParam(value = "request" ,required=true) @Valid BatchAuditBillRequest request);

    // POST /compareSaveBillH5 saves an audited bill from the mobile client, per its summary, with
    // its own CompareSaveBillH5Request.
    @ApiOperation(value = "移动端保存稽核单据", notes = "移动端保存稽核单据", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/compareSaveBillH5",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse compareSaveBillH5(@ApiParam(value = "request" ,required=true) @Valid CompareSaveBillH5Request request);

    // POST /getCompareBillAuditDetail reads the comparison details of an audited bill. Despite the
    // get prefix, it is mapped to POST only, so a GET to this path does not match. It takes
    // GetBaseBillDetailRequest, like getBaseBillDetail.
    @ApiOperation(value = "获取稽核单据比对详情", notes = "获取稽核单据比对详情", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/getCompareBillAuditDetail",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse getCompareBillAuditDetail(@ApiParam(value = "request" ,required=true) @Valid GetBaseBillDetailRequest request);

    // POST /backCompareBill rolls back an audited bill. It uses its own BackCompareBillRequest,
    // distinct from the BackBaseBillRequest used for ordinary returns, so the two flows can
    // diverge in required fields.
    @ApiOperation(value = "稽核单据回退", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/backCompareBill",
        produces = { "application/json" },
        method = {RequestMethod.POST})
    CommonResponse backCompareBill(@ApiParam(value = "request" ,required=true) @Valid BackCompareBillRequest request);

    // POST /notice sends the finance-receipt notice that ticket collection is in progress. The
    // method is named noticeBaseBill while the path is just /notice.
    @ApiOperation(value = "财务收单-收票中通知", notes = "财务收单-收票中通知", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    
    @RequestMapping(value = "/compare/baseBill/notice",
        produces = { "application/json" }, 
        method = {RequestMethod.POST})
    CommonResponse noticeBaseBill(@ApiParam(value = "request" ,required=true) @Valid NoticeBaseBillRequest request);

}
