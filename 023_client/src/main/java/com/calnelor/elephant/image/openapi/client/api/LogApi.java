/*
 * Declares a single POST endpoint for adding a log entry through the image open API, documented
 * under the log tag.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.model.SaveLogApiRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "log", description = "the log API", tags = {  "log", })
public interface LogApi {

    // SaveLogApiRequest is bound from request parameters and checked by bean validation before the
    // handler runs. The result comes back in the shared CommonResponse wrapper, documented with a
    // 200 data-list response.
    @ApiOperation(value = "新增日志", notes = "新增日志", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/log/saveLogApi",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveLogApi(@ApiParam(value = "request" ,required=true )  @Valid SaveLogApiRequest request);

}
