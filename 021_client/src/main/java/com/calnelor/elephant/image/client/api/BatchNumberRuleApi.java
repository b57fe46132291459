/*
 * Declares the batch-number rule HTTP contract under /batchNumberRule. It covers creating,
 * editing, reading and code-checking rules, reading and saving serial numbers, and reading
 * rule-code and enum configuration. Each method returns a JSON CommonResponse. DTO arguments are
 * bound from query or form parameters and pass bean validation first, while the configuration
 * endpoints take either no input or plain required query parameters.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.CheckRuleCodeRepeatRequest;
import com.calnelor.elephant.image.client.model.GetBatchNumberRuleRequest;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.client.model.SaveBatchNumberRuleRequest;
import com.calnelor.elephant.image.client.model.SaveSerialNumberRequest;
import com.calnelor.elephant.image.client.model.UpdateBatchNumberRuleRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Places every operation under the batchNumberRule tag, with X-Access-Token and X-Operation-Token
 * documented on each.
 */
@Api(value = "batchNumberRule", description = "the batchNumberRule API", tags = {"batchNumberRule"})
public interface BatchNumberRuleApi {

    // POST; SaveBatchNumberRuleRequest is filled from request parameters rather than a JSON body,
    // and it is validated before the handler runs.
    @ApiOperation(value = "新增批次号规则", notes = "新增批次号规则", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/add",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse addBatchNumberRule(@ApiParam(value = "request" ,required=true )  @Valid SaveBatchNumberRuleRequest request);

    // enumValues accepts repeated parameters or a comma-separated list, so
    // ?enumValues=A&enumValues=B and ?enumValues=A,B both give a two-element array. Because the
    // parameter is required, omitting it yields a missing-parameter error before the handler runs.
    @ApiOperation(value = "批量获取枚举详情配置", notes = "批量枚举详情配置", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/config/enumDetails/batch",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse batchGetEnumDetailsConfig(@ApiParam(value = "枚举值" ,required=true ) @RequestParam("enumValues")  String[] enumValues);

    // Edit takes UpdateBatchNumberRuleRequest while add takes SaveBatchNumberRuleRequest, so the
    // constraints on each class decide separately what each call must supply.
    @ApiOperation(value = "修改批次号规则", notes = "修改批次号规则", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/edit",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse editBatchNumberRule(@ApiParam(value = "request" ,required=true )  @Valid UpdateBatchNumberRuleRequest request);

    // GET with a DTO, so GetSerialNumberRequest fields come from the query string and are
    // validated before the handler runs.
    @ApiOperation(value = "获取流水号", notes = "获取流水号", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/getSerialNumber",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getSerialNumber(@ApiParam(value = "request" ,required=true )  @Valid GetSerialNumberRequest request);

    // POST; SaveSerialNumberRequest is bound from form or query parameters, not from a JSON body.
    @ApiOperation(value = "保存流水号", notes = "保存流水号", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/saveSerialNumber",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveSerialNumber(@ApiParam(value = "request" ,required=true )  @Valid SaveSerialNumberRequest request);

    // Takes no parameters, so nothing from the caller can shape the result; every request that
    // reaches this path is handled the same way.
    @ApiOperation(value = "获取规则编号配置", notes = "获取规则编号配置", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/config/ruleCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getRuleCodeConfig();

    // Also takes no parameters, and its JSON envelope is the same CommonResponse type used by the
    // other configuration endpoints.
    @ApiOperation(value = "获取枚举配置", notes = "获取枚举配置", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/config/enums",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getEnumsConfig();

    // Single-value form of batchGetEnumDetailsConfig. Because enumValue is a plain String,
    // ?enumValue=A,B arrives as the literal "A,B" and is not split. Omitting the parameter fails
    // as a missing required parameter.
    @ApiOperation(value = "获取枚举详情配置", notes = "获取枚举详情配置", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/config/enumDetails",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getEnumDetailsConfig(@ApiParam(value = "枚举值" ,required=true ) @RequestParam("enumValue")  String enumValue);


    // GET; GetBatchNumberRuleRequest fields come from the query string and must pass @Valid before
    // the lookup runs.
    @ApiOperation(value = "查询批次号规则", notes = "查询批次号规则", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/get",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getBatchNumberRule(@ApiParam(value = "request" ,required=true )  @Valid GetBatchNumberRuleRequest request);

    // Read-only GET; CheckRuleCodeRepeatRequest is bound from the query string and validated
    // before the existence check runs.
    @ApiOperation(value = "通过规则编码校验是否存在", notes = "通过规则编码校验是否存在", authorizations = {
        @Authorization(value = "X-Access-Token")
        ,@Authorization(value = "X-Operation-Token")        })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") 
      })
    @RequestMapping(value = "/batchNumberRule/checkRepeatByCode",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse checkRepeatByCode(@ApiParam(value = "request" ,required=true )  @Valid CheckRuleCodeRepeatRequest request);
}
