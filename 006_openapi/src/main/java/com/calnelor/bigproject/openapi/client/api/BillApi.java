/*
 * Declares the three bill endpoints: fetch one bill, upload a bill with its lines, and upload
 * posting statuses as a list. A controller that implements the interface inherits these mappings,
 * and Swagger groups them under the tag bill. Each endpoint is a POST answered with a
 * CommonResponse as JSON.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.bigproject.openapi.client.model.GetSalesbillRequest;
import com.calnelor.bigproject.openapi.client.model.UploadBillPostingStatusRequest;
import com.calnelor.bigproject.openapi.client.model.UploadSalesbillRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "bill", tags = {"bill"})
public interface BillApi {

    // OpenapiJobsTest expects the bill in result, with its lines under detail and in camelCase
    // names.
    @ApiOperation(value = "获取结算单")
    @RequestMapping(value = "/bill/getSalesbill", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse getSalesbill(@RequestBody GetSalesbillRequest request);

    // Status 0 voids and 1 uploads. OpenapiJobsTest expects a void of an unknown bill to still
    // report rtype S.
    @ApiOperation(value = "结算单上传")
    @RequestMapping(value = "/bill/uploadBillData", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse uploadBillData(@RequestBody UploadSalesbillRequest request);

    // Takes a list, so several bills' statuses arrive in one call.
    @ApiOperation(value = "单据记账状态上传")
    @RequestMapping(value = "/bill/uploadBillPostingStatus", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse uploadBillPostingStatus(@RequestBody List<UploadBillPostingStatusRequest> request);
}
