/*
 * Declares the Spring MVC endpoints under /logMq: listing records, fetching one by id, reading
 * dead-letter queue messages, and handling or deleting a message. Reads use GET and the two
 * state-changing actions use POST. Both POST actions take the same HandleMessageRequest, so its
 * fields must serve both. Every response is a CommonResponse serialized as JSON.
 */
package com.calnelor.elephant.archives.client.api;

import com.calnelor.elephant.archives.client.model.GetLogMqListRequest;
import com.calnelor.elephant.archives.client.model.HandleMessageRequest;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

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

@Api(value = "logMq", description = "the logMq API", tags = { "logMq" })
public interface LogMqApi {

    // deleteMessage and handleMessage share one request type and differ only by path, so the URL
    // alone selects the action.
    @ApiOperation(value = "删除消息", notes = "删除消息", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/logMq/deleteMessage",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse deleteMessage(@ApiParam(value = "request" ,required=true )  @Valid HandleMessageRequest request);


    // Takes only BaseRequest, so no extra filter fields are bound. Spring prefers this literal
    // path over /logMq/{mqId} when resolving GET /logMq/getDeadLetterMessageList.
    @ApiOperation(value = "获取死信队列消息", notes = "获取死信队列消息", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/logMq/getDeadLetterMessageList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getDeadLetterMessageList(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // mqId comes from the last path segment and must parse as a Long. A non-numeric segment that
    // matches no literal GET mapping fails conversion before the method is called.
    @ApiOperation(value = "获取详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/logMq/{mqId}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getLogMqDetail(@ApiParam(value = "", required=true) @PathVariable("mqId") Long mqId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // GetLogMqListRequest is bound from query parameters on GET /logMq and checked by bean
    // validation.
    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/logMq",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getLogMqList(@ApiParam(value = "request" ,required=true )  @Valid GetLogMqListRequest request);


    // Mapped for POST only. A GET to this path falls through to /logMq/{mqId} and fails converting
    // the segment to a Long.
    @ApiOperation(value = "处理消息", notes = "处理消息", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/logMq/handleMessage",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse handleMessage(@ApiParam(value = "request" ,required=true )  @Valid HandleMessageRequest request);

}
