/*
 * Declares create, read, update and delete endpoints for logistics records, chosen by HTTP verb
 * rather than by action names in the path. The collection path /logistics takes GET for a filtered
 * list, POST for creation and PUT for an update. The item path /logistics/{logisticsId} takes GET
 * for detail and DELETE for removal. The update's path has no id segment, so anything it needs to
 * identify a record must come from UpdateLogisticsRequest.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetLogisticsListRequest;
import com.calnelor.elephant.image.client.model.SaveLogisticsRequest;
import com.calnelor.elephant.image.client.model.UpdateLogisticsRequest;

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

@Api(value = "logistics", description = "the logistics API", tags = { "logistics" })

public abstract interface LogisticsApi
{
  // Shares its path with getLogisticsDetail and is told apart only by the DELETE verb. logisticsId
  // has no digit pattern, so /logistics/abc matches and then fails conversion to Long.
  @ApiOperation(value="删除物流信息", notes="删除物流信息", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="删除结果")})
  @RequestMapping(value="/logistics/{logisticsId}", produces={"application/json"}, method={RequestMethod.DELETE})
  CommonResponse deleteLogistics(@ApiParam(value="自增主键", required=true) @PathVariable(value="logisticsId") Long logisticsId, @ApiParam(value="request", required=true) @Valid BaseRequest request);
  
  // GET on the same item path as the delete call; the id is converted to Long before the
  // implementation runs.
  @ApiOperation(value="获取物流详情", notes="", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="response")})
  @RequestMapping(value="/logistics/{logisticsId}", produces={"application/json"}, method={RequestMethod.GET})
  CommonResponse getLogisticsDetail(@ApiParam(value="自增主键", required=true) @PathVariable(value="logisticsId") Long logisticsId, @ApiParam(value="request", required=true) @Valid BaseRequest request);
  
  // GET on the bare collection path; its filter fields come from GetLogisticsListRequest and are
  // validated before the call.
  @ApiOperation(value="获取物流列表", notes="获取物流数据", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="数据列表")})
  @RequestMapping(value="/logistics", produces={"application/json"}, method={RequestMethod.GET})
  CommonResponse getLogisticsList(@ApiParam(value="request", required=true) @Valid GetLogisticsListRequest request);
  
  // POST on the same collection path as the list and update calls, with the new record in a
  // validated SaveLogisticsRequest.
  @ApiOperation(value="新增物流", notes="新增物流", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="新增结果")})
  @RequestMapping(value="/logistics", produces={"application/json"}, method={RequestMethod.POST})
  CommonResponse saveLogistics(@ApiParam(value="request", required=true) @Valid SaveLogisticsRequest request);
  
  // PUT on the collection path, unlike the id-bearing delete and detail calls, so the path names
  // no record to change.
  @ApiOperation(value="更新物流信息", notes="更新物流信息", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="更新结果")})
  @RequestMapping(value="/logistics", produces={"application/json"}, method={RequestMethod.PUT})
  CommonResponse updateLogistics(@ApiParam(value="request", required=true) @Valid UpdateLogisticsRequest request);
}
