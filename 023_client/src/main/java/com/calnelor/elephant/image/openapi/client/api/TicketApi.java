/*
 * Declares the ticket endpoints of the image open API, which cover documents and invoices. Every
 * route is a POST under /ticket that returns the shared CommonResponse, lists the two token
 * authorizations in its Swagger docs and applies @Valid to its argument. All but saveTicket take
 * one request object bound from request parameters. saveTicket takes a list, so one call can carry
 * several tickets.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.model.BackTicketRequest;
import com.calnelor.elephant.image.openapi.client.model.InUpdateTicketStatusRequest;
import com.calnelor.elephant.image.openapi.client.model.SaveTicketInvoiceRequest;
import com.calnelor.elephant.image.openapi.client.model.SaveTicketObj;
import com.calnelor.elephant.image.openapi.client.model.UpdateImageUrlRequest;
import com.calnelor.elephant.image.openapi.client.model.UpdateTicketStatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.List;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Sets the ticket tag used to group these operations in the generated docs.
 */
@Api(value = "ticket", description = "the ticket API", tags = {  "ticket", })
public interface TicketApi {

    // Titled "return document"; its BackTicketRequest is checked against its own constraints
    // before the handler is invoked.
    @ApiOperation(value = "单证退回", notes = "单证退回", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/backTicket",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse backTicket(@ApiParam(value = "request" ,required=true )  @Valid BackTicketRequest request);


    // Accepts a List of SaveTicketObj rather than a single wrapper object, so several tickets can
    // be saved in one call.
    @ApiOperation(value = "保存单证", notes = "保存单证", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/saveTicket",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveTicket(@ApiParam(value = "request" ,required=true )  @Valid List<SaveTicketObj> request);


    // Titled "update image address"; it takes only an UpdateImageUrlRequest and is independent of
    // the ticket list used by saveTicket.
    @ApiOperation(value = "更新影像地址", notes = "更新影像地址", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/updateImageUrl",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse updateImageUrl(@ApiParam(value = "request" ,required=true )  @Valid UpdateImageUrlRequest request);


    // Saves VAT invoices through a dedicated SaveTicketInvoiceRequest, separate from the generic
    // saveTicket list.
    @ApiOperation(value = "保存增值税发票", notes = "保存增值税发票", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/saveTicketInvoice",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveTicketInvoice(@ApiParam(value = "request" ,required=true )  @Valid SaveTicketInvoiceRequest request);


    // General invoice status change. Input invoices use inUpdateTicketStatus instead, and each
    // route has its own request type, so callers pick the route that matches the invoice
    // direction.
    @ApiOperation(value = "发票状态变更", notes = "发票状态变更", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/updateTicketStatus",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse updateTicketStatus(@ApiParam(value = "request" ,required=true )  @Valid UpdateTicketStatusRequest request);


    // Status change for input invoices only, bound to InUpdateTicketStatusRequest rather than
    // UpdateTicketStatusRequest.
    @ApiOperation(value = "进项发票状态变更", notes = "进项发票状态变更", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticket/inUpdateTicketStatus",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse inUpdateTicketStatus(@ApiParam(value = "request" ,required=true )  @Valid InUpdateTicketStatusRequest request);

}
