/*
 * Declares label endpoints: a GET list query plus two POST writes, one that creates a label and
 * one that changes its status. Each path names its action directly under /label instead of relying
 * on the verb, so no two methods share a path. Every request object passes @Valid before the
 * implementation sees it.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetLabelListRequest;
import com.calnelor.elephant.image.client.model.SaveLabelRequest;
import com.calnelor.elephant.image.client.model.UpdateLabelStatusRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "label", description = "the label API", tags = { "label" })

public abstract interface LabelApi
{
  // The list filters come from GetLabelListRequest; this is the only read in the interface.
  @ApiOperation(value = "获取标签列表", notes = "获取标签列表", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/label/getLabelList", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse getLabelList(@ApiParam(value = "request", required = true) @Valid GetLabelListRequest request);
  
  // Creation is a POST to its own /label/saveLabel path rather than a POST to the bare /label
  // collection.
  @ApiOperation(value = "新增标签", notes = "新增标签", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "新增结果")})
  @RequestMapping(value = "/label/saveLabel", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse saveLabel(@ApiParam(value = "request", required = true) @Valid SaveLabelRequest request);
  
  // Per its operation text, enabling, disabling and deleting all go through this one POST with an
  // UpdateLabelStatusRequest. No DELETE mapping is declared for labels.
  @ApiOperation(value = "修改标签启用停用删除", notes = "修改标签启用停用删除", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code = 200, message = "数据列表")})
  @RequestMapping(value = "/label/updateLabelStatus", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse updateLabelStatus(@ApiParam(value = "request", required = true) @Valid UpdateLabelStatusRequest request);
}
