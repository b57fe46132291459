/*
 * Declares a read-only HTTP contract for rule operation log entries, offering a GET by ID and a
 * GET list under /rulesOperateLog. It mirrors the hit log contract in shape, and nothing here
 * writes to the log. Both calls produce a JSON CommonResponse and are documented as requiring the
 * X-Access-Token authorization.
 */
package com.calnelor.elephant.drools.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.model.GetRulesOperateLogListRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 规则操作履历表 REST API
 */
@Api(value = "rulesOperateLog", description = "the rulesOperateLog API")
public interface RulesOperateLogApi {

    /**
     * The single path segment is bound as a Long, so a request to /rulesOperateLog/12 passes 12 as
     * logOperateID; a segment that is not a number fails conversion before the implementation is
     * called.
     */
    @ApiOperation(value = "获取详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesOperateLog", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/rulesOperateLog/{logOperateID}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesOperateLogDetail(@ApiParam(value = "操作日志ID",required=true )  @PathVariable("logOperateID") Long logOperateID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * List criteria come only from the GetRulesOperateLogListRequest body, because no query
     * parameters are declared.
     */
    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesOperateLog", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesOperateLog",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesOperateLogList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesOperateLogListRequest request);

}
