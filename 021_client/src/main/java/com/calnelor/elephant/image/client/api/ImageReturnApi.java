/*
 * Declares a single read-only endpoint, GET /imageReturn/getImageReturnList, which answers with a
 * JSON CommonResponse built from the filter fields of a validated GetImageReturnLogListRequest.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetImageReturnLogListRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "imageReturn", description = "the imageReturn API", tags = { "imageReturn" })

public abstract interface ImageReturnApi
{
  // Both X-Access-Token and X-Operation-Token are listed as required, as on every operation in the
  // other interfaces of this package.
  @ApiOperation(value = "获取影像退回列表", notes = "获取影像退回列表", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/imageReturn/getImageReturnList", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getImageReturnList(@ApiParam(value = "request", required = true) @Valid GetImageReturnLogListRequest request);
}
