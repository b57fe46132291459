/*
 * Declares the HTTP contract for test cases under /rulesCase: create, read one, list, update and
 * delete. Spring routes by path plus HTTP method, so /rulesCase serves POST, GET and PUT, while
 * /rulesCase/{caseID} serves GET and DELETE. Each call returns a JSON CommonResponse and is
 * documented as needing the X-Access-Token authorization.
 */
package com.calnelor.elephant.drools.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.model.GetRulesCaseListRequest;
import com.calnelor.elephant.drools.client.model.SaveRulesCaseRequest;
import com.calnelor.elephant.drools.client.model.UpdateRulesCaseRequest;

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
 * 测试用例 REST API
 */
@Api(value = "rulesCase", description = "the rulesCase API")
public interface RulesCaseApi {

    /**
     * The case ID must convert to a Long; a value such as abc is rejected by Spring before the
     * implementation runs. Only the DELETE verb keeps this method apart from getRulesCaseDetail on
     * the same path.
     */
    @ApiOperation(value = "删除信息", notes = "删除信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesCase", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/rulesCase/{caseID}",
        produces = { "application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse deleteRulesCase(@ApiParam(value = "用例ID",required=true )  @PathVariable("caseID") Long caseID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * Reads one case by the Long ID in the path, and the BaseRequest body is still declared as
     * required.
     */
    @ApiOperation(value = "获取详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesCase", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/rulesCase/{caseID}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesCaseDetail(@ApiParam(value = "用例ID",required=true )  @PathVariable("caseID") Long caseID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * No query parameters are declared, so list filters arrive only in the GetRulesCaseListRequest
     * body.
     */
    @ApiOperation(value = "获取列表", notes = "获取数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesCase", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesCase",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesCaseList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesCaseListRequest request);


    /**
     * Creation carries no ID in the path, so everything comes from SaveRulesCaseRequest.
     */
    @ApiOperation(value = "新增", notes = "新增", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesCase", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/rulesCase",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveRulesCase(@ApiParam(value = "request" ,required=true) @RequestBody SaveRulesCaseRequest request);


    /**
     * Like create, update uses the bare collection path, so the case to change can only be
     * identified from UpdateRulesCaseRequest.
     */
    @ApiOperation(value = "更新信息", notes = "更新信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesCase", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "更新结果") })
    @RequestMapping(value = "/rulesCase",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse updateRulesCase(@ApiParam(value = "request" ,required=true) @RequestBody UpdateRulesCaseRequest request);

}
