/*
 * Declares the HTTP contract for ticket (document) data as seven operations under the /ticketData
 * path. Each operation takes one request object bound from the JSON body and returns a
 * CommonResponse. The interface holds no state and needs no call order: an implementing controller
 * or client proxy supplies the behaviour, Spring's RequestMapping fixes each path and HTTP method,
 * and the Swagger annotations feed the generated API docs. Reads use GET and changes use POST.
 * Every operation lists both the X-Access-Token and X-Operation-Token authorization schemes, so a
 * change to security must be made in each annotation.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.DeletePersonTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetPersonTicketDataListRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The value "ticketData" groups these endpoints in the Swagger docs and matches the tag given on
 * every operation below.
 */
@Api(value = "ticketData", description = "the ticketData API")
public interface TicketDataApi {

    /**
     * Removes entries from a person's document pool through a POST to
     * /ticketData/deletePersonTicketData, and the documented 200 message is the deletion result.
     */
    @ApiOperation(value = "删除个人单证池数据信息", notes = "删除个人单证池数据信息", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/ticketData/deletePersonTicketData", produces = { "application/json" }, method = RequestMethod.POST)
    CommonResponse deletePersonTicketData(@ApiParam(value = "request" ,required=true ) @RequestBody DeletePersonTicketDataRequest
                                              request);

    /**
     * Deletion takes the same GetTicketDataRequest type as getTicketData, so a field added to that
     * type for lookups also reaches this endpoint's request body.
     */
    @ApiOperation(value = "删除单证数据", notes = "删除单证数据", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/deleteTicketData", produces = { "application/json" }, method = RequestMethod.POST)
    CommonResponse deleteTicketData(@ApiParam(value = "request" ,required=true ) @RequestBody GetTicketDataRequest request);

    @ApiOperation(value = "获取个人单证池数据列表", notes = "获取个人单证池数据列表", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/getPersonTicketDataList", produces = { "application/json" }, method = RequestMethod.GET)
    CommonResponse getPersonTicketDataList(@ApiParam(value = "request" ,required=true ) @RequestBody
                                                                    GetPersonTicketDataListRequest request);

    /**
     * Returns document data selected by the fields of GetTicketDataRequest and shares that request
     * type with deleteTicketData.
     */
    @ApiOperation(value = "获取单证数据", notes = "获取单证数据", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/getTicketData", produces = { "application/json" }, method = RequestMethod.GET)
    CommonResponse getTicketData(@ApiParam(value = "request" ,required=true ) @RequestBody GetTicketDataRequest request);

    /**
     * Detail lookup uses its own GetTicketDetailRequest type, so its fields can change without
     * affecting the list or data endpoints.
     */
    @ApiOperation(value = "获取单证数据详情", notes = "获取单证数据详情", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/getTicketDetail", produces = { "application/json" }, method = RequestMethod.GET)
    CommonResponse getTicketDetail(@ApiParam(value = "request" ,required=true ) @RequestBody GetTicketDetailRequest request);

    /**
     * Takes only the common BaseRequest, so the list of document types cannot be filtered beyond
     * the fields that base type carries.
     */
    @ApiOperation(value = "获取单证类型集合", notes = "获取单证类型集合", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/getTicketTypeList", produces = { "application/json" }, method = RequestMethod.GET)
    CommonResponse getTicketTypeList(@ApiParam(value = "request" ,required=true ) @RequestBody BaseRequest request);

    /**
     * Submits documents for verification through a POST with SendVerifyRequest, even though its
     * documented 200 message is the same "数据列表" text used by the read endpoints.
     */
    @ApiOperation(value = "发送验真", notes = "发送验真", authorizations = { @Authorization(value="X-Access-Token"), @Authorization(value="X-Operation-Token")}, tags = { "ticketData" })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/ticketData/sendVerify", produces = { "application/json" }, method = RequestMethod.POST)
    CommonResponse sendVerify(@ApiParam(value = "request" ,required=true ) @RequestBody SendVerifyRequest request);

}
