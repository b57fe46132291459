/*
 * Declares the HTTP contract for rule scenes: create, update, delete, detail and list, plus two
 * lookup lists for rule applications and scene codes. Spring picks a handler from the path plus
 * the HTTP method. Under GET, the literal paths /rulesScene/getRulesAppList and
 * /rulesScene/getRulesSceneCodeList sit beside the pattern /rulesScene/{sceneID}. Every call
 * returns a JSON CommonResponse and is documented as needing the X-Access-Token authorization.
 */
package com.calnelor.elephant.drools.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.model.GetRulesSceneCodeListRequest;
import com.calnelor.elephant.drools.client.model.GetRulesSceneListRequest;
import com.calnelor.elephant.drools.client.model.SaveRulesSceneRequest;
import com.calnelor.elephant.drools.client.model.UpdateRulesSceneRequest;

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
 * 规则场景表 REST API
 */
@Api(value = "rulesScene", description = "the rulesScene API")
public interface RulesSceneApi {

    /**
     * This is DELETE on the scene path; the GET on the same path is getRulesSceneDetail, so only
     * the verb separates them.
     */
    @ApiOperation(value = "删除规则场景表信息", notes = "删除规则场景表信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/rulesScene/{sceneID}",
        produces = { "application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse deleteRulesScene(@ApiParam(value = "场景ID（自增主键）",required=true )  @PathVariable("sceneID") Long sceneID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * Spring prefers a literal path to one with a variable, so GET /rulesScene/getRulesAppList
     * lands here. Otherwise it would be read as a sceneID, which would fail to convert to Long. It
     * takes only the generic BaseRequest body and declares no filter of its own.
     */
    @ApiOperation(value = "获取规则应用列表", notes = "获取规则应用列表数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesScene/getRulesAppList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesAppList(@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * Like getRulesAppList, this literal path is resolved ahead of /rulesScene/{sceneID}; filters
     * come from GetRulesSceneCodeListRequest.
     */
    @ApiOperation(value = "获取规则场景code列表", notes = "获取规则应用列表数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesScene/getRulesSceneCodeList",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesSceneCodeList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesSceneCodeListRequest request);


    /**
     * Serves GET /rulesScene/{sceneID} only when the segment is not one of the two literal names
     * above; /rulesScene/7 binds 7 as sceneID.
     */
    @ApiOperation(value = "获取规则场景表详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/rulesScene/{sceneID}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesSceneDetail(@ApiParam(value = "场景ID（自增主键）",required=true )  @PathVariable("sceneID") Long sceneID,@ApiParam(value = "request" ,required=true) @RequestBody BaseRequest request);


    /**
     * List filters travel in the GetRulesSceneListRequest body, since no query parameters are
     * declared.
     */
    @ApiOperation(value = "获取规则场景表列表", notes = "获取规则场景表数据", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/rulesScene",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRulesSceneList(@ApiParam(value = "request" ,required=true) @RequestBody GetRulesSceneListRequest request);


    /**
     * POST on the collection creates a scene from SaveRulesSceneRequest; the same path lists with
     * GET and updates with PUT.
     */
    @ApiOperation(value = "新增规则场景表", notes = "新增规则场景表", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/rulesScene",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveRulesScene(@ApiParam(value = "request" ,required=true) @RequestBody SaveRulesSceneRequest request);


    /**
     * The path holds no scene ID, so the scene to update can only be named inside
     * UpdateRulesSceneRequest.
     */
    @ApiOperation(value = "更新规则场景表信息", notes = "更新规则场景表信息", authorizations = {
        @Authorization(value = "X-Access-Token")
    }, tags={ "rulesScene", })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "更新结果") })
    @RequestMapping(value = "/rulesScene",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse updateRulesScene(@ApiParam(value = "request" ,required=true) @RequestBody UpdateRulesSceneRequest request);

}
