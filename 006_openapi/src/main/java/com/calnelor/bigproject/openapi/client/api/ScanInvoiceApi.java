/*
 * Declares one POST endpoint for scanned image data. The body is a list of untyped objects, so no
 * field is checked at binding; OpenapiJobsTest expects the data on in.lssueInvoiceQueue.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "scanInvoice", tags = {"scanInvoice"})
public interface ScanInvoiceApi {

    @ApiOperation(value = "影像发票接收")
    @RequestMapping(value = "/scanInvoice/receiveImageData", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse receiveImageData(@RequestBody List<Object> request);
}
