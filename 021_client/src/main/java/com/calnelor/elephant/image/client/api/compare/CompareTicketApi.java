/*
 * Declares the HTTP contract for ticket comparison work: nineteen operations under
 * /compare/ticket, each taking one validated request object and answering with a generic
 * CommonResponse as JSON. The methods share no state and need no call order among themselves. Most
 * reads, such as lists, details and type sets, use GET, while changes such as delete, save,
 * submit, resend and verification use POST; the multi-ticket query is the exception among reads
 * and also uses POST. Routing comes from RequestMapping alone; the Swagger annotations only
 * describe each operation for generated API docs.
 */
package com.calnelor.elephant.image.client.api.compare;

import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.client.model.GetBaseTicketListRequest;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReVerifyRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The tag "ticket" groups every operation below under one section in generated docs. The two
 * Authorization names on most operations are documentation entries for the token headers, and
 * nothing in these annotations checks them.
 */
@Api(value = "ticket", description = "the ticket API", tags = { "ticket" })
public interface CompareTicketApi {

    // Clears a ticket's structured data, as the label says. It is a POST because it changes stored
    // state, yet its 200 message still describes a data list.
    @ApiOperation(value = "清除单证结构数据", notes = "清除单证结构数据", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/clearTicketData",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse  clearTicketData(@ApiParam(value = "request" ,required=true )  @Valid ClearTicketDataRequest request);


    // Batch-deletes entries from the personal ticket pool. It shares DeleteTicketListRequest with
    // deletePublicTicketList, so a field added to that request changes both delete calls; the
    // mapped path is what selects the pool.
    @ApiOperation(value = "批量删除个人单证池数据信息", notes = "批量删除个人单证池数据信息", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/compare/ticket/deletePersonTicketList",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse  deletePersonTicketList(@ApiParam(value = "request" ,required=true )  @Valid DeleteTicketListRequest request);


    // Public-pool counterpart of the personal delete above, with the same request type, POST
    // method and "delete result" message; keep the two in step when changing either.
    @ApiOperation(value = "批量删除公共单证池数据信息", notes = "批量删除公共单证池数据信息", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/compare/ticket/deletePublicTicketList",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse deletePublicTicketList(@ApiParam(value = "request" ,required=true )  @Valid DeleteTicketListRequest request);


    // Reads claimed ticket data. @Valid marks the request for bean validation wherever the
    // framework applies it, as on every other operation here.
    @ApiOperation(value = "获取认领单证数据", notes = "获取认领单证数据", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/getClaimTicketList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getClaimTicketList(@ApiParam(value = "request" ,required=true )  @Valid GetClaimTicketListRequest request);


    // Returns exception and warning information. The method name keeps the spelling "Exce", and
    // the mapped path repeats it, so renaming the method does not change what clients call.
    @ApiOperation(value = "获取异常预警信息", notes = "获取异常预警信息", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/getExceAndWarnInfo",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getExceAndWarnInfo(@ApiParam(value = "request" ,required=true )  @Valid GetExceAndWarnInfoRequest request);


    // Fetches ticket data. getTicketDetail below returns detailed data through its own request
    // type, and both document a "data list" on success.
    @ApiOperation(value = "获取单证数据", notes = "获取单证数据", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/getTicketData",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getTicketData(@ApiParam(value = "request" ,required=true )  @Valid GetTicketDataRequest request);


    // Returns ticket detail data. Because every operation answers with the same CommonResponse
    // wrapper, the signature alone does not show which payload shape comes back.
    @ApiOperation(value = "获取单证数据详情", notes = "获取单证数据详情", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/getTicketDetail",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getTicketDetail(@ApiParam(value = "request" ,required=true )  @Valid GetTicketDetailRequest request);


    // Multi-ticket query. Unlike the other reads it is a POST, and its Java name getTicketMany
    // differs from the mapped path "/ticketMany", so search by path when tracing calls.
    @ApiOperation(value = "多票查询", notes = "多票查询", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/ticketMany",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse getTicketMany(@ApiParam(value = "request" ,required=true )  @Valid GetTicketManyRequest request);


    // Returns the set of ticket types. Its request type GetTicketTypeListRequest is reused by
    // getInvoiceTypeList, so a change to that class affects both endpoints.
    @ApiOperation(value = "获取单证类型集合", notes = "获取单证类型集合", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/getTicketTypeList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getTicketTypeList(@ApiParam(value = "request" ,required=true )  @Valid GetTicketTypeListRequest request);


    // Recalculates a ticket, per its label. It is a POST whose 200 message is "response result"
    // rather than a data list.
    @ApiOperation(value = "重算单证", notes = "重算单证", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "响应结果") })
    @RequestMapping(value = "/compare/ticket/reCheckTicket",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse reCheckTicket(@ApiParam(value = "request" ,required=true )  @Valid ReCheckTicketRequest request);


    // Resends a ticket through its own ReSendTicketRequest. Its Swagger value and notes repeat the
    // reCheckTicket text, so in generated docs only the path and method name distinguish the two.
    @ApiOperation(value = "重算单证", notes = "重算单证", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "响应结果") })
    @RequestMapping(value = "/compare/ticket/reSendTicket",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse reSendTicket(@ApiParam(value = "request" ,required=true )  @Valid ReSendTicketRequest request);


    // Re-runs authenticity verification; sendVerify below starts verification, while this one
    // repeats it.
    @ApiOperation(value = "重新验真", notes = "重新验真", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "响应结果") })
    @RequestMapping(value = "/compare/ticket/reVerify",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse reVerify(@ApiParam(value = "request" ,required=true )  @Valid ReVerifyRequest request);


    // Saves ticket data. The 200 message reads "add result", so the endpoint is documented as
    // creating records.
    @ApiOperation(value = "保存单证数据", notes = "保存单证数据", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/compare/ticket/saveTicketData",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveTicketData(@ApiParam(value = "request" ,required=true )  @Valid SaveTicketDataRequest request);

    // Reads the lists and sales lists that sit under a ticket, as the label describes, using
    // SelectTicketAttachmentRequest over GET.
    @ApiOperation(value = "获取单证下的清单和销货清单", notes = "获取单证下的清单和销货清单", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表" )})
    @RequestMapping(value = "/compare/ticket/selectTicketAttachment",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse selectTicketAttachment(@ApiParam(value = "request" ,required=true )  @Valid SelectTicketAttachmentRequest request);

    
    // Sends tickets for authenticity verification as a POST; its success message describes a data
    // list.
    @ApiOperation(value = "发送验真", notes = "发送验真", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/compare/ticket/sendVerify",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse sendVerify(@ApiParam(value = "request" ,required=true )  @Valid SendVerifyRequest request);


    // Submits invoices from the personal ticket pool. Unlike the delete operations, this interface
    // has no public-pool counterpart for submission.
    @ApiOperation(value = "个人单证池发票提交", notes = "个人单证池发票提交", authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = { 
            @ApiResponse(code = 200, message = "响应结果") })
    @RequestMapping(value = "/compare/ticket/submitTicket",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
	CommonResponse submitTicket(@ApiParam(value = "request" ,required=true )  @Valid SubmitTicketRequest request);
	
	
    // Returns the set of invoice types. It is the only operation here without Authorization
    // entries or an ApiResponses block, so generated docs list no token headers and no 200
    // description for it.
    @ApiOperation(value = "获取发票类型集合", notes = "获取发票类型集合")
    @RequestMapping(value = "/compare/ticket/getInvoiceTypeList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getInvoiceTypeList(@ApiParam(value = "request" ,required=true )  @Valid GetTicketTypeListRequest request);

    // Returns the base ticket list through GetBaseTicketListRequest, documented with the same two
    // tokens as the others.
    @ApiOperation(value = "获取基础单证列表", notes = "获取基础单证列表",  authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/compare/ticket/getBaseTicketList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBaseTicketList(@ApiParam(value = "request" ,required=true )  @Valid GetBaseTicketListRequest request);


    // Matches bills for audits done without a ticket, per its label. It alone takes BatchRequest
    // from the common process package instead of a ticket-specific model, so its fields are
    // defined outside this client's model package.
    @ApiOperation(value = "无单稽核匹配单据", notes = "无单稽核匹配单据",  authorizations = {
        @Authorization(value="X-Access-Token"),
                @Authorization(value="X-Operation-Token")
        })
        @ApiResponses(value = {
            @ApiResponse(code = 200, message = "响应结果")})
    @RequestMapping(value = "/compare/ticket/matchBill",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse matchBill(@ApiParam(value = "request" ,required=true )  @Valid BatchRequest request);
}
