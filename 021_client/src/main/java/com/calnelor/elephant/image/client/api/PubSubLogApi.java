/*
 * Declares the HTTP contract for publish/subscribe log records: a filtered list, one record
 * fetched by id, and a retry request, each answered with a CommonResponse serialized as JSON.
 * Implementing controllers inherit these Spring mappings. The Swagger annotations only document
 * the endpoints and the two token headers; they do not enforce them. None of the request objects
 * carries @RequestBody, so by default Spring binds them from request parameters, and @Valid
 * rejects them before the method runs if their constraints fail.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetPubSubLogListRequest;
import com.calnelor.elephant.image.client.model.RetryPubSubRequest;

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

/**
 * Spring ranks the literal path /pubSubLog/getPubSubLogList above the /pubSubLog/{logId} pattern,
 * so a GET to it never reaches the detail method. A GET to /pubSubLog/retry does match the detail
 * pattern, because the retry mapping accepts only POST, and then converting "retry" to the Long
 * logId fails.
 */
@Api(value = "pubSubLog", tags = "pubSubLog", description = "the pubSubLog API")
public interface PubSubLogApi {

    /**
     * 列表接口
     * @param request
     * @return
     */

    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/pubSubLog/getPubSubLogList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getPubSubLogList(
            @ApiParam(value = "request" ,required=true )  @Valid GetPubSubLogListRequest request);
    /**
     * 详情
     * @param logId
     * @param request
     * @return
     */

    @ApiOperation(value = "获取详情", notes = "", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/pubSubLog/{logId}",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getLogApiDetail(
            @ApiParam(value = "",required=true )  @PathVariable("logId") Long logId,
            @ApiParam(value = "request" ,required=true )  @Valid  BaseRequest request);

    /**
     * 重试
     * @param request
     * @return
     */

    @ApiOperation(value = "重试接口", notes = "", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/pubSubLog/retry",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse pubSubRetry(
            @ApiParam(value = "request" ,required=true )  @Valid RetryPubSubRequest request);
}
