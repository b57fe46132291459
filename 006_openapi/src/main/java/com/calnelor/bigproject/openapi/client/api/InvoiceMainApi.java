/*
 * Declares two POST endpoints, each taking a JSON array of invoice events: image status changes
 * and bookkeeping statuses. Each whole list is answered with a single CommonResponse.
 */
package com.calnelor.bigproject.openapi.client.api;

import com.calnelor.bigproject.openapi.client.model.BookkeepingStatusChangeRequest;
import com.calnelor.bigproject.openapi.client.model.ImageStatusChangeRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "invoiceMain", tags = {"invoiceMain"})
public interface InvoiceMainApi {

    // OpenapiJobsTest expects a type 2 delete to be refused, keeping the scan row, when the
    // invoice's bill has configuration status 3.
    @ApiOperation(value = "影像发票状态变更")
    @RequestMapping(value = "/invoiceMain/imageStatusChange", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse imageStatusChange(@RequestBody List<ImageStatusChangeRequest> request);

    // OpenapiJobsTest expects each entry to reach in.bookkeepingStateQueue.
    @ApiOperation(value = "发票记账状态接收")
    @RequestMapping(value = "/invoiceMain/bookkeepingStatusChange", produces = {"application/json"}, method = RequestMethod.POST)
    CommonResponse bookkeepingStatusChange(@RequestBody List<BookkeepingStatusChangeRequest> request);
}
