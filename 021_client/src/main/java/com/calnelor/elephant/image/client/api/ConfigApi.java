/*
 * Declares a single endpoint: a POST to /config/enableDataMapping that updates a recognition
 * rule's status and returns CommonResponse as JSON.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.EnableDataMappingRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Groups the operation under the config tag in the generated API documentation.
 */
@Api(value = "config", description = "the config API", tags = {"config"})
public interface ConfigApi {


    // @Valid runs bean validation on EnableDataMappingRequest before the implementation; the two
    // token headers are documented here but not enforced.
    @ApiOperation(value = "更新识别规则状态", nickname = "", notes = "更新识别规则状态", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
         })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/config/enableDataMapping",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse enableDataMapping(@ApiParam(value = "request" ,required=true )  @Valid EnableDataMappingRequest request);

}
