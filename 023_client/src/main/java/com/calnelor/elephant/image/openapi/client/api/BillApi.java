/*
 * Declares the bill endpoints of the image open API as an annotated interface. Each method pairs a
 * Spring MVC route with Swagger documentation and returns the shared CommonResponse wrapper. An
 * implementing class that carries ApiV1ImageOpenapi serves each relative path under that prefix.
 * As declared, most methods build their argument from request parameters and run bean validation
 * on it. syncBill alone reads a JSON body.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.model.GetImageUrlRequest;
import com.calnelor.elephant.image.openapi.client.model.ImageDataRequest;
import com.calnelor.elephant.image.openapi.client.model.SaveBillDataRequest;
import com.calnelor.elephant.image.openapi.client.model.SyncBillRequest;
import com.calnelor.elephant.image.openapi.client.model.UpdateBillStatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Groups these operations under the bill tag in the generated API docs; the description and tags
 * affect documentation only, not routing.
 */
@Api(value = "bill", description = "the bill API", tags = {  "bill", })
public interface BillApi {

    // The two Authorization entries list the X-Access-Token and X-Operation-Token schemes in the
    // docs; Swagger annotations record them but do not check the headers. As a GET with an
    // unannotated object parameter, GetImageUrlRequest is filled from query-string parameters
    // before validation.
    @ApiOperation(value = "调阅影像详情页", notes = "调阅影像详情页", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/getImageUrl",
    produces = {"application/json" },
    method = RequestMethod.GET)
    CommonResponse getImageUrl(@ApiParam(value = "request", required=true) @Valid GetImageUrlRequest request);


    @ApiOperation(value = "保存单据", notes = "保存单据", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/saveBillData",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveBillData(@ApiParam(value = "request" ,required=true )  @Valid SaveBillDataRequest request);


    // Takes the same SaveBillDataRequest type as saveBillData but on a separate path, so a change
    // to that request class affects both endpoints.
    @ApiOperation(value = "接收单据", notes = "接收单据", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/receiveBillData",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse receiveBillData(@ApiParam(value = "request" ,required=true )  @Valid SaveBillDataRequest request);


    @ApiOperation(value = "单据状态变更", notes = "单据状态变更", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/updateBillStatus",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse updateBillStatus(@ApiParam(value = "request" ,required=true )  @Valid UpdateBillStatusRequest request);


    // Only method here with @RequestBody: the SyncBillRequest is deserialized from the JSON
    // request body instead of being assembled from request parameters.
    @ApiOperation(value = "单据下发", notes = "单据下发", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/syncBill",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse syncBill(@ApiParam(value = "request" ,required=true )  @RequestBody SyncBillRequest request);


    // A second GET route; like getImageUrl, its ImageDataRequest is built from query parameters,
    // and the 200 response is documented as a data list.
    @ApiOperation(value = "单据信息获取", notes = "单据信息获取", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/bill/imageData",
    produces = {"application/json"},
    method = RequestMethod.GET)
    CommonResponse imageData(@ApiParam(value = "request", required=true) @Valid ImageDataRequest request);

}
