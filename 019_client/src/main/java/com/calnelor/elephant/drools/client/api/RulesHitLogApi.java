/*
 * Declares a read-only HTTP contract for rule hit log entries: one GET fetches a single entry by
 * its Long ID, and one GET returns a list. No create, update or delete routes are declared here.
 * Both return a JSON CommonResponse documented as needing the X-Access-Token authorization.
 */
package com.calnelor.elephant.drools.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.model.GetRulesHitLogListRequest;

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
 * 规则命中履历表 REST API
 */
@Api(value = "rulesHitLog", description = "the rulesHitLog API")
public interface RulesHitLogApi {

    @ApiOperation(value = "获取规则命中履历表详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesHitLog", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/rulesHitLog/{logRuleID}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesHitLogDetail(@ApiParam(value = "履历ID",required=true )  @PathVariable("logRuleID") Long logRuleID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * No query parameters are declared, so filtering for the list travels in the
     * GetRulesHitLogListRequest body.
     */
    @ApiOperation(value = "获取规则命中履历表列表", notes = "获取规则命中履历表数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesHitLog", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesHitLog",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesHitLogList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesHitLogListRequest request);

}
