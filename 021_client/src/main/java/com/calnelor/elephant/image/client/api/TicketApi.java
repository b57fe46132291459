/*
 * Declares the HTTP contract for the ticket endpoints. Each annotated method pairs a fixed path
 * under /ticket with one HTTP method and a JSON response type, and Swagger annotations describe it
 * for generated API docs. No logic lives here: an implementing Spring MVC controller inherits the
 * mappings and supplies the behaviour, and every method returns a CommonResponse wrapper. Most
 * request objects are bound from request parameters and checked by bean validation before the
 * implementation runs. The two batch endpoints instead read a JSON body without validation, and
 * the final two methods carry no mapping or Swagger annotations at all.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BatchEditRequest;
import com.calnelor.elephant.image.client.model.BatchTicketRequest;
import com.calnelor.elephant.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.client.model.GetBaseTicketListRequest;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.image.client.model.GetHistoryLabelsRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketsRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDetailLabelsRequest;
import com.calnelor.elephant.image.client.model.SaveTicketLabelsRequest;
import com.calnelor.elephant.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.client.model.SubmitCancelRequest;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "ticket", description = "the ticket API", tags = "ticket")
public interface TicketApi {

    @ApiOperation(value = "清除单证结构数据", notes = "清除单证结构数据", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/clearTicketData",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse clearTicketData(@ApiParam(value = "request", required = true) @Valid ClearTicketDataRequest clearTicketDataRequest);


    /**
     * Shares DeleteTicketListRequest with deletePublicTicketList and operationDeleteTicket, so all
     * three bind identical fields and differ only by path. The Swagger text marks this one as
     * deletion from the personal ticket pool.
     */
    @ApiOperation(value = "批量删除个人单证池数据信息", notes = "批量删除个人单证池数据信息", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "删除结果")})
    @RequestMapping(value = "/ticket/deletePersonTicketList",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse deletePersonTicketList(@ApiParam(value = "request", required = true) @Valid DeleteTicketListRequest deleteTicketListRequest);


    /**
     * Public-pool counterpart of deletePersonTicketList, with the same request type and
     * validation. Nothing in the request object separates the two, so a request sent to the wrong
     * path still passes validation.
     */
    @ApiOperation(value = "批量删除公共单证池数据信息", notes = "批量删除公共单证池数据信息", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "删除结果")})
    @RequestMapping(value = "/ticket/deletePublicTicketList",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse deletePublicTicketList(@ApiParam(value = "request", required = true) @Valid DeleteTicketListRequest deleteTicketListRequest);


    /**
     * GET, so GetClaimTicketListRequest is filled from query parameters. A value that cannot
     * convert to its field's type, or that breaks a constraint, fails the request before the
     * method is called, because no BindingResult parameter is declared.
     */
    @ApiOperation(value = "获取认领单证数据", notes = "获取认领单证数据", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/getClaimTicketList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getClaimTicketList(@ApiParam(value = "request", required = true) @Valid GetClaimTicketListRequest getClaimTicketListRequest);


    @ApiOperation(value = "批量修改", notes = "批量修改", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/batch-edit",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse batchEditTickets(@RequestBody BatchEditRequest request);


    /**
     * Read-only GET for exception and warning information, with the request object built from
     * query parameters. The produces setting restricts responses to application/json, so a client
     * whose Accept header excludes JSON gets a not-acceptable error.
     */
    @ApiOperation(value = "获取异常预警信息", notes = "获取异常预警信息", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/getExceAndWarnInfo",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getExceAndWarnInfo(@ApiParam(value = "request", required = true) @Valid GetExceAndWarnInfoRequest getExceAndWarnInfoRequest);


    /**
     * Fetches ticket data by GET. As with every method here, the payload comes back inside
     * CommonResponse, so callers read results from that wrapper rather than from a typed body.
     */
    @ApiOperation(value = "获取单证数据", notes = "获取单证数据", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/getTicketData",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getTicketData(@ApiParam(value = "request", required = true) @Valid GetTicketDataRequest getTicketDataRequest);


    /**
     * Detail counterpart of getTicketData. It uses its own request type, so its parameters and
     * constraints are independent of the list query.
     */
    @ApiOperation(value = "获取单证数据详情", notes = "获取单证数据详情", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/getTicketDetail",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getTicketDetail(@ApiParam(value = "request", required = true) @Valid GetTicketDetailRequest getTicketDetailRequest);


    @ApiOperation(value = "多票查询", notes = "多票查询", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/ticketMany",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse getTicketMany(@ApiParam(value = "request", required = true) @Valid GetTicketManyRequest getTicketManyRequest);


    /**
     * Returns the ticket type collection via GET. getInvoiceTypeList below reuses
     * GetTicketTypeListRequest, so changing that class's fields or constraints affects both
     * endpoints.
     */
    @ApiOperation(value = "获取单证类型集合", notes = "获取单证类型集合", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/getTicketTypeList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getTicketTypeList(@ApiParam(value = "request", required = true) @Valid GetTicketTypeListRequest getTicketTypeListRequest);


    /**
     * POST that recalculates tickets, according to its Swagger text. ReCheckTicketRequest is bound
     * from parameters and validated before the method is invoked.
     */
    @ApiOperation(value = "重算单证", notes = "重算单证", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/reCheckTicket",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse reCheckTicket(@ApiParam(value = "request", required = true) @Valid ReCheckTicketRequest reCheckTicketRequest);


    /**
     * Single-ticket resend, bound from parameters and validated. The batch version, reSendTickets,
     * takes a JSON body without validation, so the two endpoints accept input in different
     * formats.
     */
    @ApiOperation(value = "重新下发", notes = "重新下发", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/reSendTicket",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse reSendTicket(@ApiParam(value = "request", required = true) @Valid ReSendTicketRequest reSendTicketRequest);


    /**
     * Saves ticket data. Because the request object is bound from parameters, the data fields must
     * be sent as form or query values rather than as a JSON document.
     */
    @ApiOperation(value = "保存单证数据", notes = "保存单证数据", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "新增结果")})
    @RequestMapping(value = "/ticket/saveTicketData",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveTicketData(@ApiParam(value = "request", required = true) @Valid SaveTicketDataRequest saveTicketDataRequest);


    /**
     * Saves labels on a ticket at /ticket/labels. The detail-level variant sits under
     * /ticket/detail/labels and label history under /ticket/labels/histories. The three paths
     * share a prefix but map to distinct methods and HTTP verbs.
     */
    @ApiOperation(value = "保存单证标签", notes = "保存单证标签", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "新增结果")})
    @RequestMapping(value = "/ticket/labels",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveTicketLabels(@ApiParam(value = "request", required = true) @Valid SaveTicketLabelsRequest saveTicketLabelsRequest);


    @ApiOperation(value = "保存单证明细标签", notes = "保存单证明细标签", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "新增结果")})
    @RequestMapping(value = "/ticket/detail/labels",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveTicketDetailLabels(@ApiParam(value = "request", required = true) @Valid SaveTicketDetailLabelsRequest saveTicketDetailLabelsRequest);

    /**
     * GET for the history of labels used on tickets. The query parameters are bound into
     * GetHistoryLabelsRequest and validated.
     */
    @ApiOperation(value = "查询单证标签使用历史", notes = "查询单证标签使用历史", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "新增结果")})
    @RequestMapping(value = "/ticket/labels/histories",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getHistoryLabels(@ApiParam(value = "request", required = true) @Valid GetHistoryLabelsRequest getHistoryLabelsRequest);


    /**
     * Retrieves the lists and sales lists attached to a ticket via GET, with the selection
     * criteria taken from query parameters.
     */
    @ApiOperation(value = "获取单证下的清单和销货清单", notes = "获取单证下的清单和销货清单", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/selectTicketAttachment",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse selectTicketAttachment(@ApiParam(value = "request", required = true) @Valid SelectTicketAttachmentRequest selectTicketAttachmentRequest);


    /**
     * Sends tickets for authenticity verification. sendPDFVerify, at the end of the interface,
     * takes the same SendVerifyRequest type but has no mapping, so only this method is reachable
     * at /ticket/sendVerify.
     */
    @ApiOperation(value = "发送验真", notes = "发送验真", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")})
    @RequestMapping(value = "/ticket/sendVerify",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse sendVerify(@ApiParam(value = "request", required = true) @Valid SendVerifyRequest sendVerifyRequest);


    /**
     * Submits invoices from the personal ticket pool, using a validated SubmitTicketRequest bound
     * from parameters.
     */
    @ApiOperation(value = "个人单证池发票提交", notes = "个人单证池发票提交", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/submitTicket",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse submitTicket(@ApiParam(value = "request", required = true) @Valid SubmitTicketRequest submitTicketRequest);


    @ApiOperation(value = "批量重新下发", notes = "批量重新下发", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/re-send-tickets",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse reSendTickets(@RequestBody ReSendTicketsRequest request);


    /**
     * The only mapped method whose Swagger operation lists no Authorization entries and no
     * ApiResponses, so the generated docs show it without token headers. This affects the
     * documentation only and changes no runtime checks.
     */
    @ApiOperation(value = "获取发票类型集合", notes = "获取发票类型集合")
    @RequestMapping(value = "/ticket/getInvoiceTypeList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getInvoiceTypeList(@ApiParam(value = "request", required = true) @Valid GetTicketTypeListRequest getTicketTypeListRequest);


    /**
     * Lists base tickets using POST. The filter in GetBaseTicketListRequest is bound from
     * parameters and validated.
     */
    @ApiOperation(value = "获取基础单证列表", notes = "获取基础单证列表", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/getBaseTicketList",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse getBaseTicketList(@ApiParam(value = "request", required = true) @Valid GetBaseTicketListRequest getBaseTicketListRequest);


    /**
     * The {ticketId} path segment is converted to Long; a non-numeric segment fails conversion and
     * the method is not called. BaseRequest is bound from query parameters alongside it. For
     * example, GET /ticket/getRepeatTicket/42 calls the method with ticketId 42L.
     */
    @ApiOperation(value = "获取占用信息", notes = "获取占用信息", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/getRepeatTicket/{ticketId}",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getRepeatTicket(@ApiParam(value = "自增主键", required = true) @PathVariable("ticketId") Long ticketId, @ApiParam(value = "request", required = true) @Valid BaseRequest baseRequest);


    /**
     * Maintenance deletion reuses DeleteTicketListRequest, so its input matches the two pool
     * deletion endpoints and only the path selects this operation.
     */
    @ApiOperation(value = "运维单证删除", notes = "运维单证删除", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "删除结果")})
    @RequestMapping(value = "/ticket/operationDeleteTicket",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse operationDeleteTicket(@ApiParam(value = "request", required = true) @Valid DeleteTicketListRequest deleteTicketListRequest);


    /**
     * Takes only the path variable and no request object, so no bean validation runs. For example,
     * GET /ticket/getVerifyTag/7 calls the method with ticketId 7L.
     */
    @ApiOperation(value = "获取验真结果标识", notes = "获取验真结果标识", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/getVerifyTag/{ticketId}",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getVerifyTag(@ApiParam(value = "自增主键", required = true) @PathVariable("ticketId") Long ticketId);


    /**
     * Invoice revocation via POST, with SubmitCancelRequest bound from parameters and validated
     * before the method runs.
     */
    @ApiOperation(value = "发票撤销", notes = "发票撤销", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/ticket/submitCancel",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse submitCancel(@ApiParam(value = "request", required = true) @Valid SubmitCancelRequest submitCancelRequest);

    /** 发送验签 (routed by the controller). */
    CommonResponse sendPDFVerify(SendVerifyRequest sendVerifyRequest);

    /** 批量通过验签 (routed by the controller). */
    CommonResponse pdfVerifyPass(BatchTicketRequest batchRequest);
}
