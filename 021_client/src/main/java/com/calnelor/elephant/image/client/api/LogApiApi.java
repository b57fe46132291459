/*
 * Declares endpoints for browsing and retrying logged API calls: a list under /logApi, a detail
 * lookup by log id, a method-code lookup, and a POST retry. The detail template /logApi/{logId}
 * and the literal /logApi/getMethodCode are both GET. Spring's path matching ranks the literal
 * pattern higher, so the method-code call is not taken as a detail lookup with logId
 * "getMethodCode".
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetLogApiListRequest;
import com.calnelor.elephant.image.client.model.GetMethodCodeRequest;
import com.calnelor.elephant.image.client.model.RetryLogApiRequest;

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

@Api(value = "logApi", description = "the logApi API", tags = { "logApi" })

public abstract interface LogApiApi
{
  // No pattern restricts logId. A segment that is not a literal sibling path, such as /logApi/abc,
  // matches here and then fails conversion to Long.
  @ApiOperation(value = "获取详情", notes = "", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "response")})
  @RequestMapping(value = "/logApi/{logId}", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getLogApiDetail(@ApiParam(value = "", required = true) @PathVariable(value = "logId") Long logId, @ApiParam(value = "request", required = true) @Valid BaseRequest request);
  
  // GET on the bare /logApi path, one segment shorter than the detail template, so the two never
  // compete for a request.
  @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/logApi", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getLogApiList(@ApiParam(value = "request", required = true) @Valid GetLogApiListRequest request);
  
  // Kept apart from the detail call only by being a literal path, which Spring ranks above the
  // {logId} template for the same GET verb.
  @ApiOperation(value = "获取methodCode", notes = "", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "response")})
  @RequestMapping(value = "/logApi/getMethodCode", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getMethodCode(@ApiParam(value = "request", required = true) @Valid GetMethodCodeRequest request);
  
  // The only write in this interface, and a POST, so it cannot collide with the GET detail
  // template even though it also sits one segment under /logApi.
  @ApiOperation(value = "重试接口", notes = "", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "response")})
  @RequestMapping(value = "/logApi/retry", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse logApiRetry(@ApiParam(value = "request", required = true) @Valid RetryLogApiRequest request);
}
