/*
 * Declares endpoints for logged message-queue traffic: a list, a detail lookup, a dead-letter
 * message query, and two POST actions that handle or delete a message. Both write actions take the
 * same HandleMessageRequest and differ only by path. The literal GET path
 * /logMq/getDeadLetterMessageList sits beside the template /logMq/{mqId}. Spring prefers the
 * literal pattern, so the dead-letter query is never read as a detail lookup.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetLogMqListRequest;
import com.calnelor.elephant.image.client.model.HandleMessageRequest;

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

public abstract interface LogMqApi
{
  // Deletion is a POST to a named path rather than an HTTP DELETE, and it shares its request type
  // with handleMessage.
  @ApiOperation(value = "删除消息", notes = "删除消息", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/logMq/deleteMessage", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse deleteMessage(@ApiParam(value = "request", required = true) @Valid HandleMessageRequest request);
  
  // Takes only the bare BaseRequest, so no filter fields are declared for the dead-letter query.
  @ApiOperation(value = "获取死信队列消息", notes = "获取死信队列消息", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/logMq/getDeadLetterMessageList", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getDeadLetterMessageList(@ApiParam(value = "request", required = true) @Valid BaseRequest request);
  
  // mqId has no digit pattern. A segment matching neither literal sibling, like /logMq/abc, still
  // reaches here and fails on Long conversion.
  @ApiOperation(value = "获取详情", notes = "", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "response")})
  @RequestMapping(value = "/logMq/{mqId}", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getLogMqDetail(@ApiParam(value = "", required = true) @PathVariable(value = "mqId") Long mqId, @ApiParam(value = "request", required = true) @Valid BaseRequest request);
  
  // GET on the bare /logMq path; its filters come from GetLogMqListRequest.
  @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/logMq", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getLogMqList(@ApiParam(value = "request", required = true) @Valid GetLogMqListRequest request);
  
  // Same request type as deleteMessage, so the path alone decides whether the message is handled
  // or deleted.
  @ApiOperation(value = "处理消息", notes = "处理消息", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/logMq/handleMessage", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse handleMessage(@ApiParam(value = "request", required = true) @Valid HandleMessageRequest request);
}
