/*
 * Declares two read-only Spring MVC endpoints under /pubSubLog: one returns a single record by
 * numeric id and one returns a filtered list. Each answers with a JSON CommonResponse.
 * Implementing controllers inherit the mappings, and Swagger documents both along with the two
 * token schemes.
 */
package com.calnelor.elephant.archives.client.api;

import com.calnelor.elephant.archives.client.model.GetPubSubLogListRequest;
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

@Api(value = "pubSubLog", description = "the pubSubLog API", tags = { "pubSubLog" })
public interface PubSubLogApi {

    // GET /pubSubLog/7 binds logId = 7. The BaseRequest is bound from query parameters and
    // validated before the call.
    @ApiOperation(value = "获取详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/pubSubLog/{logId}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getLogApiDetail(@ApiParam(value = "", required=true) @PathVariable("logId") Long logId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Spring ranks this literal path above /pubSubLog/{logId}, so getPubSubLogList is never parsed
    // as an id.
    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/pubSubLog/getPubSubLogList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getPubSubLogList(@ApiParam(value = "request" ,required=true )  @Valid GetPubSubLogListRequest request);

}
