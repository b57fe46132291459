/*
 * Declares three supplier endpoints. The lookup answers data directly, while save and central-user
 * update take input that OpenapiJobsTest then reads from queues.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.bigproject.openapi.client.model.GetSupplierDataRequest;
import com.calnelor.bigproject.openapi.client.model.SaveSupplierDataRequest;
import com.calnelor.bigproject.openapi.client.model.UpdateCentralUserRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "supplier", tags = {"supplier"})
public interface SupplierApi {

    // The request names identifierNo or taxNo. OpenapiJobsTest expects the supplier back in result
    // together with its centralUser list.
    @ApiOperation(value = "获取供应商信息")
    @RequestMapping(value = "/supplier/getSupplierData", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse getSupplierData(@RequestBody GetSupplierDataRequest request);

    // OpenapiJobsTest reads each saved entry from in.saveSupplierQuery.
    @ApiOperation(value = "供应商信息接收")
    @RequestMapping(value = "/supplier/saveSupplierData", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse saveSupplierData(@RequestBody List<SaveSupplierDataRequest> request);

    // Takes a single object, unlike saveSupplierData's list. OpenapiJobsTest finds it on
    // in.updateCentralUserQueue.
    @ApiOperation(value = "更新中心用户信息")
    @RequestMapping(value = "/supplier/updateCentralUser", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse updateCentralUser(@RequestBody UpdateCentralUserRequest request);
}
