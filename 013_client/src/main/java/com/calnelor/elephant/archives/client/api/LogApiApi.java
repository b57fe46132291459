/*
 * Declares the Spring MVC endpoints under /logApi: reading one record by id, listing records,
 * looking up method codes and retrying a logged call. An implementing controller inherits these
 * mappings, and each method answers with a CommonResponse serialized as JSON.
 */
package com.calnelor.elephant.archives.client.api;

import com.calnelor.elephant.archives.client.model.GetLogApiListRequest;
import com.calnelor.elephant.archives.client.model.GetMethodCodeRequest;
import com.calnelor.elephant.archives.client.model.RetryLogApiRequest;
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

@Api(value = "logApi", description = "the logApi API", tags = { "logApi" })
public interface LogApiApi {

    // Maps GET /logApi/{logId}, so /logApi/42 binds logId = 42. BaseRequest has no @RequestBody,
    // so Spring fills it from query parameters and @Valid runs bean validation before the method
    // is invoked. The @Authorization entries only name the X-Access-Token and X-Operation-Token
    // schemes in the generated docs and do not check them.
    @ApiOperation(value = "获取详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/logApi/{logId}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getLogApiDetail(@ApiParam(value = "", required=true) @PathVariable("logId") Long logId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // GetLogApiListRequest fields arrive as query parameters on GET /logApi and are validated
    // before the call.
    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/logApi",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getLogApiList(@ApiParam(value = "request" ,required=true )  @Valid GetLogApiListRequest request);


    // GET /logApi/getMethodCode also fits /logApi/{logId}, but Spring ranks this literal path as
    // more specific, so the segment is never converted to a Long id.
    @ApiOperation(value = "获取methodCode", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/logApi/getMethodCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getMethodCode(@ApiParam(value = "request" ,required=true )  @Valid GetMethodCodeRequest request);


    // Only POST reaches the retry. RetryLogApiRequest is bound from request parameters or form
    // fields rather than a JSON body, and a request that fails validation is rejected before the
    // method runs.
    @ApiOperation(value = "重试接口", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/logApi/retry",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse logApiRetry(@ApiParam(value = "request" ,required=true )  @Valid RetryLogApiRequest request);

}
