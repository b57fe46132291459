/*
 * Declares a Spring MVC contract for using one invoice in more than one claim: one POST shares an
 * invoice image and another edits the amount claimed from a ticket. Neither operation lists
 * Swagger authorizations, and both bind their validated request models from request parameters.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ShareImageRequest;
import com.calnelor.elephant.image.client.model.UsedAmountRequest;
import com.calnelor.elephant.image.client.model.UsedAmountResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "一票多用", description = "一票多用", tags = {"一票多用"})
public interface MultipurposeApi {

    // Shares an invoice image for multi-use; the result comes back in an untyped CommonResponse.
    @ApiOperation(value = "一票多用分享发票", notes = "一票多用分享发票")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "一票多用分享发票结果")})
    @RequestMapping(value = "/multipurpose/image/share",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse shareImage(@ApiParam(value = "request" ,required=true )  @Valid ShareImageRequest request);


    // Edits the amount claimed against a ticket. It is the only operation in this interface that
    // returns a typed CommonResponse, carrying a UsedAmountResponse.
    @ApiOperation(value = "一票多用编辑提报金额", notes = "一票多用编辑提报金额")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "一票多用辑提报金额")})
    @RequestMapping(value = "/multipurpose/ticket/used-amount",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse<UsedAmountResponse> editUsedAmount(@ApiParam(value = "request" ,required=true )  @Valid UsedAmountRequest request);

}
