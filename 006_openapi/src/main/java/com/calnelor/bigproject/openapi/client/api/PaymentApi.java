/*
 * Declares one POST endpoint taking a list of bills whose payment status changed. OpenapiJobsTest
 * expects the queued message to carry the stored bill's seller tax number, which the request never
 * sends.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.bigproject.openapi.client.model.PaymentStatusUploadRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "payment", tags = {"payment"})
public interface PaymentApi {

    @ApiOperation(value = "付款状态接收")
    @RequestMapping(value = "/payment/paymentStatusUpload", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse paymentStatusUpload(@RequestBody List<PaymentStatusUploadRequest> request);
}
