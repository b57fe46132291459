/*
 * Declares one POST route that searches, by task id, for invoices flagged with neither exceptions
 * nor warnings.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.model.RecogRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "recog", description = "the recog API", tags = {  "recog", })
public interface RecogApi {

    // Unlike the other routes in this package, it lists no authorizations or response codes, and
    // RecogRequest carries neither @Valid nor @RequestBody.
    @ApiOperation(value = "根据任务id查询无异常无预警发票")
    @RequestMapping(value = "/recog/search",
        produces = {"application/json"},
        method = RequestMethod.POST)
    CommonResponse searchRecogList(@ApiParam(value = "request", required=true) RecogRequest request);
}
