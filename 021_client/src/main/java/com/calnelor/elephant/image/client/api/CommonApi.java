/*
 * Declares the shared endpoints under /common: entity children and field lookups, the current
 * user, tenant settings, the user department, mobile upload handling, the configuration menu,
 * per-code configuration reads and writes, and collection of front-end errors. Each one produces
 * JSON and returns CommonResponse. Most take a BaseRequest or a model marked @Valid. The
 * configuration endpoints take path variables instead, and the save also takes a raw fastjson
 * JSONObject body, while addErrors takes its model with no validation mark. Two routing overlaps
 * matter: /common/configSettings/{code} is split between PUT and GET, and its GET form overlaps
 * /common/configSettings/menu.
 */
package com.calnelor.elephant.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CollectErrorsRequest;
import com.calnelor.elephant.image.client.model.MobileUploadHandleRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Groups every operation below under the common tag in the generated API documentation.
 */
@Api(value = "common", description = "the common API", tags = {"common"})
public interface CommonApi {


    // Lists child entries for a configDataMappingType taken from the path; because it binds to
    // Integer, a non-numeric segment fails type conversion before the method runs.
    @ApiOperation(value = "子类列表", nickname = "", notes = "子类列表", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/entity/{configDataMappingType}/children",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getEntityChildren(@ApiParam(value = "对象CODE",required=true ) @PathVariable("configDataMappingType") Integer configDataMappingType,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Looks up an entity's fields by an entityCode from the path; it binds to String, so any
    // segment text is accepted, unlike the Integer in getEntityChildren.
    @ApiOperation(value = "查看对象字段", nickname = "", notes = "查看对象字段", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/entity/{entityCode}/fields",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getEntityFields(@ApiParam(value = "对象CODE",required=true ) @PathVariable("entityCode") String entityCode,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Returns current-user information from only the common BaseRequest; no user identifier
    // appears in the path.
    @ApiOperation(value = "查看对象字段", nickname = "", notes = "查看对象字段", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/userInfo",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getUserInfo(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Returns the current tenant's settings, again driven only by BaseRequest.
    @ApiOperation(value = "获取当前租户配置", nickname = "", notes = "获取当前租户配置", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/common/settings",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse settings(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Returns the user-department configuration, which the operation notes place in the data
    // dictionary.
    @ApiOperation(value = "获取用户部门配置", nickname = "", notes = "获取配置在数据字典中的用户部门配置", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/common/userDepartment",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse userDepartment(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Handles a mobile upload; it is the only POST here whose model carries @Valid, so constraints
    // on MobileUploadHandleRequest are checked before the call.
    @ApiOperation(value = "移动端上传处理", nickname = "", notes = "移动端上传处理", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/common/mobileUploadHandle",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse mobileUploadHandle(@ApiParam(value = "request" ,required=true )  @Valid MobileUploadHandleRequest request);


    // Writes the configuration stored under code via PUT; the body is an untyped fastjson
    // JSONObject read through @RequestBody, so no bean validation applies to its keys or values.
    @ApiOperation(value = "保存菜单", nickname = "", notes = "保存菜单", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/configSettings/{code}",
        produces = "application/json", 
        method = RequestMethod.PUT)
    CommonResponse saveConfig(@PathVariable("code") String code, @RequestBody JSONObject config);


    // Returns the configuration side menu and takes no arguments; under Spring's path matching the
    // literal /menu outranks the {code} pattern of getConfig, so a GET for the code "menu" lands
    // here.
    @ApiOperation(value = "获取配置左侧菜单", nickname = "", notes = "获取配置左侧菜单", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/configSettings/menu",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getConfigMenu();


    // Reads the configuration for code; it shares its path with saveConfig, and only the HTTP
    // method, GET here and PUT there, chooses between reading and writing.
    @ApiOperation(value = "获取配置", nickname = "", notes = "获取配置", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/common/configSettings/{code}",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getConfig(@PathVariable("code") String code);


    // Receives errors reported by the front end; unlike the other model-taking methods it has
    // neither @Valid nor @ApiParam, so no bean validation is declared for CollectErrorsRequest.
    @ApiOperation(value = "上传前端异常", nickname = "", notes = "上传前端异常", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/common/collect/errors",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse addErrors(CollectErrorsRequest request);
}
