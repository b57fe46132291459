/*
 * Declares the bill data routes as a Spring MVC interface that an implementing controller fills
 * in: delete or fetch one record by numeric id, list records, create and update. Each route
 * returns JSON inside a CommonResponse. The Swagger annotations document the operations and the
 * two token headers but do not check them.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.client.model.GetBillDataListRequest;
import com.calnelor.elephant.image.client.model.SaveBillDataRequest;
import com.calnelor.elephant.image.client.model.UpdateBillDataRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of BillDataController (under ApiV1Image.PATH): bill data records.
 */
@Api(value = "billData", description = "the billData API", tags = { "billData" })
public interface BillDataApi {

  // DELETE and GET share this path and differ only by HTTP method. The [0-9]+ pattern makes a
  // non-numeric id miss the route rather than fail conversion to Long. @RequestBody is required by
  // default, so a DELETE must carry a JSON body.
  @ApiOperation(value = "删除单据数据", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @RequestMapping(value = "/billData/{billDataId:[0-9]+}", produces = {"application/json"}, method = {RequestMethod.DELETE})
  CommonResponse<Boolean> deleteBillData(@PathVariable("billDataId") Long billDataId, @RequestBody BaseRequest request);

  // There is no @RequestBody here, so Spring binds BaseRequest from query parameters.
  @ApiOperation(value = "获取单据数据详情", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @RequestMapping(value = "/billData/{billDataId:[0-9]+}", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse<BillDataDTO> getBillDataDetail(@PathVariable("billDataId") Long billDataId, BaseRequest request);

  // The paging fields inherited from PageRequest arrive as query parameters.
  @ApiOperation(value = "获取单据数据列表", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @RequestMapping(value = "/billData", produces = {"application/json"}, method = {RequestMethod.GET})
  CommonResponse<ListResult<BillDataDTO>> getBillDataList(GetBillDataListRequest request);

  // Takes many BillDataDTO entities in one JSON body and answers with a List of Long values.
  @ApiOperation(value = "新增单据数据", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @RequestMapping(value = "/billData", produces = {"application/json"}, method = {RequestMethod.POST})
  CommonResponse<List<Long>> saveBillData(@RequestBody SaveBillDataRequest request);

  // Same path as the POST, told apart by PUT.
  @ApiOperation(value = "修改单据数据", authorizations = {@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @RequestMapping(value = "/billData", produces = {"application/json"}, method = {RequestMethod.PUT})
  CommonResponse<Boolean> updateBillData(@RequestBody UpdateBillDataRequest request);
}
