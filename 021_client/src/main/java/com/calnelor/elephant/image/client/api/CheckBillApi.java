/*
 * Declares the HTTP contract for the check post's bill handling: sending whole bills or single
 * images back for rescan, suspending bills or single images, batch committing, saving and
 * committing tickets, generating a list, and counting bills still waiting to be committed. Every
 * method maps one path under /checkBill, produces JSON and returns the shared CommonResponse
 * envelope, so callers read results and errors in one shape. Each request parameter is marked
 * @Valid, so its bean-validation constraints run before an implementation sees it. The two token
 * headers appear only in Swagger annotations, which document them but do not enforce them.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.CheckBillBackReScanRequest;
import com.calnelor.elephant.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.image.client.model.CheckBillTicketRequest;
import com.calnelor.elephant.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;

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
 * Groups every operation below under the checkBill tag in the generated API documentation.
 */
@Api(value = "checkBill", description = "the checkBill API", tags = {"checkBill"})
public interface CheckBillApi {


    // Sends a whole bill back from the check post for rescanning via POST; if a constraint on
    // CheckBillBackReScanRequest fails, the call is rejected before the implementation runs.
    @ApiOperation(value = "校验岗单据退回重扫", nickname = "", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/backReScan",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse backReScan(@ApiParam(value = "request" ,required=true )  @Valid CheckBillBackReScanRequest request);


    // Single-image counterpart of backReScan; it takes CheckBillImageRequest, the same type
    // hangImage uses, so any change to that model affects both endpoints.
    @ApiOperation(value = "校验岗单据退回重扫单张影像", nickname = "", notes = "校验岗单据退回重扫单张影像", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/backReScanImage",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse backReScanImage(@ApiParam(value = "request" ,required=true )  @Valid CheckBillImageRequest request);


    // Batch commit at the check post; it shares BaseBillCommitRequest with saveInvoiceCover, so a
    // change to that model reaches both endpoints.
    @ApiOperation(value = "校验岗单据批量提交", nickname = "", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/commit",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse commit(@ApiParam(value = "request" ,required=true )  @Valid BaseBillCommitRequest request);


    // The only GET in this interface, it counts bills waiting to be committed; GetCountInfoRequest
    // has no @RequestBody, so Spring's default binding fills it from query parameters.
    @ApiOperation(value = "校验岗待提交统计单据数", nickname = "", notes = "校验岗待提交统计单据数", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/countInfo",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getCountInfo(@ApiParam(value = "request" ,required=true )  @Valid GetCountInfoRequest request);


    // Suspends a single ticket or sends it back for rescanning; one path serves both actions.
    @ApiOperation(value = "校验岗挂起或重扫单证", nickname = "", notes = "校验岗挂起或重扫单证", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/hangAndReScanTicket",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse hangAndReScanTicket(@ApiParam(value = "request" ,required=true )  @Valid CheckBillTicketRequest request);


    // Suspends a whole bill; it takes its own HangBillRequest rather than the image-level request
    // that hangImage uses.
    @ApiOperation(value = "校验岗单据挂起", nickname = "", notes = "校验岗单据挂起", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/hangBill",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse hangBill(@ApiParam(value = "request" ,required=true )  @Valid HangBillRequest request);


    // Suspends a single image of a bill, using the same request type as backReScanImage.
    @ApiOperation(value = "校验岗单据挂起单张影像", nickname = "", notes = "校验岗单据挂起单张影像", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/hangImage",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse hangImage(@ApiParam(value = "request" ,required=true )  @Valid CheckBillImageRequest request);


    // Saves and commits a ticket in one call, using CheckSaveCommitTicketRequest.
    @ApiOperation(value = "校验岗保存并提交单证", nickname = "", notes = "校验岗保存并提交单证", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/saveCommitTicket",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse saveCommitTicket(@ApiParam(value = "request" ,required=true )  @Valid CheckSaveCommitTicketRequest request);


    // Generates a list at the check post from the same BaseBillCommitRequest that commit takes.
    @ApiOperation(value = "校验岗生成清单", nickname = "", notes = "校验岗生成清单", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/checkBill/saveInvoiceCover",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse saveInvoiceCover(@ApiParam(value = "request" ,required=true )  @Valid BaseBillCommitRequest request);

}
