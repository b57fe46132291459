/*
 * Declares the HTTP contract for managing and running rules: create, read, list, update, delete,
 * enable, fire, test and replay. A controller implements these methods. Spring routes each request
 * by the path and HTTP method declared here, so several methods share a path and differ only in
 * verb. Every operation answers with a JSON CommonResponse and is documented through Swagger as
 * needing the X-Access-Token authorization. The paths are relative, so any class-level prefix on
 * the implementing controller is placed in front of them.
 */
package com.calnelor.elephant.drools.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.model.FireRulesRequest;
import com.calnelor.elephant.drools.client.model.GetRulesListRequest;
import com.calnelor.elephant.drools.client.model.SaveRulesRequest;
import com.calnelor.elephant.drools.client.model.TestRulesRequest;
import com.calnelor.elephant.drools.client.model.UpdateRulesRequest;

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
 * 规则表 REST API
 */
@Api(value = "rules", description = "the rules API")
public interface RulesApi {

    /**
     * This shares /rules/{ruleID} with getRulesDetail, and DELETE versus GET picks which one runs.
     * The ID must convert to a Long, or Spring rejects the request before it reaches the
     * implementation.
     */
    @ApiOperation(value = "删除规则表信息", notes = "删除规则表信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/rules/{ruleID}",
        produces = { "application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse deleteRules(@ApiParam(value = "规则ID（自增主键）",required=true )  @PathVariable("ruleID") Long ruleID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * Enabling is a PUT on a sub-path of the rule, which keeps it apart from the full update
     * served by PUT /rules.
     */
    @ApiOperation(value = "启用规则", notes = "启用规则", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "启用结果") })
    @RequestMapping(value = "/rules/{ruleID}/enableRule",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse enableRule(@ApiParam(value = "规则id",required=true )  @PathVariable("ruleID") Long ruleID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * The path segment here is a String dimension value such as a tenant ID, not a numeric rule
     * ID. For example, POST /rules/tenantA/fire binds "tenantA" to useID, and everything else
     * comes from the FireRulesRequest body.
     */
    @ApiOperation(value = "执行规则", notes = "执行规则", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "执行结果") })
    @RequestMapping(value = "/rules/{useID}/fire",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse fireRules(@ApiParam(value = "纬度值（如：租户ID）",required=true )  @PathVariable("useID") String useID,@ApiParam(value = "request" ,required=true) @RequestBody FireRulesRequest request);


    /**
     * Only GET reaches this method; the same path with DELETE goes to deleteRules instead.
     */
    @ApiOperation(value = "获取规则表详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/rules/{ruleID}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesDetail(@ApiParam(value = "规则ID（自增主键）",required=true )  @PathVariable("ruleID") Long ruleID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * Listing uses the bare collection path and declares no query parameters, so filter values can
     * come only from the GetRulesListRequest body.
     */
    @ApiOperation(value = "获取规则表列表", notes = "获取规则表数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rules",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesListRequest request);


    /**
     * Replays one rule chosen by the numeric ID in the path. It overloads the method below, so
     * Java tells the two apart by their parameters and Spring by their paths.
     */
    @ApiOperation(value = "重放规则", notes = "重放规则", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "执行结果") })
    @RequestMapping(value = "/rules/{ruleID}/replay",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse replayRules(@ApiParam(value = "规则id",required=true )  @PathVariable("ruleID") Long ruleID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * This replay carries no rule ID and maps to the literal /rules/replay. It has one path
     * segment fewer than /rules/{ruleID}/replay, so the two routes never collide.
     */
    @ApiOperation(value = "重放规则", notes = "重放规则", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "执行结果") })
    @RequestMapping(value = "/rules/replay",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse replayRules(@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * POST on the collection creates a rule; the same path lists with GET and updates with PUT.
     */
    @ApiOperation(value = "新增规则表", notes = "新增规则表", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/rules",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveRules(@ApiParam(value = "request" ,required=true) @RequestBody SaveRulesRequest request);


    /**
     * Runs a single rule chosen by its Long ID, with the TestRulesRequest body. It stays separate
     * from fireRules, which is keyed by a dimension value instead of a rule ID.
     */
    @ApiOperation(value = "测试规则", notes = "测试规则", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "执行结果") })
    @RequestMapping(value = "/rules/{ruleID}/test",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse testRules(@ApiParam(value = "规则id",required=true )  @PathVariable("ruleID") Long ruleID,@ApiParam(value = "request" ,required=true) @RequestBody TestRulesRequest request);


    /**
     * The path carries no rule ID, so the rule to change can only be identified by the contents of
     * UpdateRulesRequest.
     */
    @ApiOperation(value = "更新规则表信息", notes = "更新规则表信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rules", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "更新结果") })
    @RequestMapping(value = "/rules",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse updateRules(@ApiParam(value = "request" ,required=true) @RequestBody UpdateRulesRequest request);

}
