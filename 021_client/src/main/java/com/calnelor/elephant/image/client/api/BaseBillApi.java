/*
 * Declares the bill HTTP contract as a Spring MVC interface. Each method maps a relative path
 * under /baseBill to a handler whose CommonResponse is rendered as application/json, and Swagger
 * annotations describe the operation for generated API docs. Request DTO arguments carry no
 * @RequestBody, so Spring binds their fields from query or form parameters and runs bean
 * validation before any implementation is invoked. The constraints declared on each DTO class
 * therefore decide which calls reach a handler. Mutating operations such as delete, commit, split
 * and hangBill are POST, while lookups such as detail, counts and resource codes are GET.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BatchDownloadImageRequest;
import com.calnelor.elephant.image.client.model.DownloadImageRequest;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetListResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.client.model.HookTicketRequest;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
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
 * Groups every operation under the baseBill tag in the Swagger docs. The X-Access-Token and
 * X-Operation-Token authorizations listed on each operation only document those credentials; the
 * annotation by itself enforces nothing.
 */
@Api(value = "baseBill", description = "the baseBill API", tags = {"baseBill"})
public interface BaseBillApi {

    // POST without @RequestBody, so BaseBillDeleteRequest is filled from form or query parameters,
    // not from a JSON body. A client that sends only a JSON body leaves the fields unbound before
    // @Valid checks them.
    @ApiOperation(value = "单据批量删除", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/delete",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse delete(@ApiParam(value = "request" ,required=true )  @Valid BaseBillDeleteRequest request);

    // GET, so every GetBillTypeListRequest field arrives as a query parameter. When @Valid finds a
    // constraint violation, Spring answers with a binding error and the implementation is never
    // called.
    @ApiOperation(value = "获取单据类型集合", notes = "获取单据类型集合", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") 
      })
    @RequestMapping(value = "/baseBill/getBillTypeList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBillTypeList(@ApiParam(value = "request" ,required=true )  @Valid GetBillTypeListRequest request);

    // Follows the same POST binding rules as delete: UpdateVerifyStatusRequest is built from
    // request parameters and validated before the handler runs.
    @ApiOperation(value = "更新核验签收状态", notes = "更新核验签收状态", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/updateVerifyStatus",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse updateVerifyStatus(@ApiParam(value = "request" ,required=true )  @Valid UpdateVerifyStatusRequest request);

    // Takes the shared BaseRequest type rather than a dedicated DTO, so the caller sends no
    // operation-specific fields. Whatever BaseRequest declares is bound from the query string.
    @ApiOperation(value = "获取当前用户所属组织包含的单据字段（组合）", notes = "获取当前用户所属组织包含的单据字段（组合）", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") 
      })
    @RequestMapping(value = "/baseBill/orgExtensions",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse orgExtensions(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);

    // Batch commit; like delete, it is a POST whose BaseBillCommitRequest comes from parameters
    // rather than a JSON body, and it is validated first.
    @ApiOperation(value = "单据批量提交", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/commit",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse commit(@ApiParam(value = "request" ,required=true )  @Valid BaseBillCommitRequest request);

    // Although it downloads images, it produces application/json and returns CommonResponse, so
    // the result comes wrapped in that JSON envelope rather than as a raw byte stream. A request
    // whose Accept header rules out JSON does not match and gets 406 Not Acceptable.
    @ApiOperation(value = "单据详情全部下载影像", notes = "单据详情全部下载影像", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/downloadImage",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse downloadImage(@ApiParam(value = "request" ,required=true )  @Valid DownloadImageRequest request);

    // POST; HangBillRequest is bound from parameters and validated before the handler is reached.
    @ApiOperation(value = "单据挂起", notes = "单据挂起", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/hangBill",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse hangBill(@ApiParam(value = "request" ,required=true )  @Valid HangBillRequest request);

    // Has the same shape as getListResourceCode but its own request type, so each endpoint is
    // validated by its own DTO's constraints.
    @ApiOperation(value = "获取单据详情资源码", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/getDetailResourceCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getDetailResourceCode(@ApiParam(value = "request" ,required=true )  @Valid GetDetailResourceCodeRequest request);

    // Reuses BaseBillDeleteRequest from delete, so both endpoints accept identical parameters and
    // validation; only the path and the implementation behind it differ.
    @ApiOperation(value = "运维单据删除", notes = "运维单据删除", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/operationDelete",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse operationDelete(@ApiParam(value = "request" ,required=true )  @Valid BaseBillDeleteRequest request);

    // POST; HookTicketRequest is bound from request parameters, not a JSON body, and validated
    // before the handler runs.
    @ApiOperation(value = "单据认领单证", notes = "单据认领单证", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/hookTicket",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse hookTicket(@ApiParam(value = "request" ,required=true )  @Valid HookTicketRequest request);

    // POST mapped to /baseBill/split; SplitBillRequest follows the same parameter binding and
    // validation as the other POST operations.
    @ApiOperation(value = "拆单", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/split",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse split(@ApiParam(value = "request" ,required=true )  @Valid SplitBillRequest request);

    // GET, so GetListResourceCodeRequest is read from the query string and checked by @Valid
    // first.
    @ApiOperation(value = "获取单据列表资源码", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/getListResourceCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getListResourceCode(@ApiParam(value = "request" ,required=true )  @Valid GetListResourceCodeRequest request);

    // The path is /baseBill/countInfo while the Java method is getCountInfo, so clients must call
    // the path rather than a name derived from the method.
    @ApiOperation(value = "获取单据数量", notes = "获取单据数量", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/countInfo",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getCountInfo(@ApiParam(value = "request" ,required=true )  @Valid GetCountInfoRequest request);

    // Mapped to /baseBill/pendingBack, not to the method name; BackBaseBillRequest arrives as form
    // or query parameters.
    @ApiOperation(value = "代办退回单据", notes = "代办退回单据", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/pendingBack",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse pendingBackBaseBill(@ApiParam(value = "request" ,required=true )  @Valid BackBaseBillRequest request);

    // POST; ReCheckBillRequest is bound from parameters and must pass validation before any
    // recalculation is attempted.
    @ApiOperation(value = "重算单据", notes = "重算单据", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/reCheckBill",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse reCheckBill(@ApiParam(value = "request" ,required=true )  @Valid ReCheckBillRequest request);

    // keyCode comes from the last path segment, so GET /baseBill/getBillCode/A01 gives keyCode
    // "A01". BaseRequest is bound separately from the query string. A URL without that segment
    // does not match this mapping at all.
    @ApiOperation(value = "获取单据号", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/getBillCode/{keyCode}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBillCode(@ApiParam(value = "",required=true ) @PathVariable("keyCode") String keyCode,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);

    // Batch counterpart of downloadImage taking BatchDownloadImageRequest. It has the same
    // JSON-only response and the same parameter binding.
    @ApiOperation(value = "根据单据号批量下载影像", notes = "根据单据号批量下载影像", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/downloadImageByBillNo",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse downloadImageByBillNo(@ApiParam(value = "request" ,required=true )  @Valid BatchDownloadImageRequest request);

    // GET; GetBaseBillDetailRequest fields are read from the query string and validated before the
    // handler runs.
    @ApiOperation(value = "获取单据详情详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/baseBill/getBaseBillDetail",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBaseBillDetail(@ApiParam(value = "request" ,required=true )  @Valid GetBaseBillDetailRequest request);

    // Lists the method as a one-element array, which maps exactly like RequestMethod.GET. Adding
    // another verb to the array would let this same handler serve that verb too.
    @ApiOperation(value = "获取单证List", notes = "", authorizations = { @Authorization(value = "X-Access-Token") ,@Authorization(value = "X-Operation-Token") })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/baseBill/getTicketList",
        produces = { "application/json" },
        method = {RequestMethod.GET})
    CommonResponse getTicketList(@ApiParam(value = "request" ,required=true) @Valid GetTicketListRequest request);
}
