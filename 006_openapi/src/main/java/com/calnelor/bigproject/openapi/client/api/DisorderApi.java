/*
 * Declares the approval-workflow callback: a POST of one AuditResultDataRequest, answered with a
 * CommonResponse as JSON. Swagger groups it under the tag disorder.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.bigproject.openapi.client.model.AuditResultDataRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "disorder", tags = {"disorder"})
public interface DisorderApi {

    // OpenapiJobsTest expects handleType 1 with status 1 to set the bill's status to 0 and notify
    // two core queues.
    @ApiOperation(value = "审批流状态变更回调")
    @RequestMapping(value = "/disorder/receiveAuditResult", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse receiveAuditResult(@RequestBody AuditResultDataRequest request);
}
