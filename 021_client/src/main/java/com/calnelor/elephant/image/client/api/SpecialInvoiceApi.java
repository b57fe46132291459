/*
 * Declares two endpoints for special-industry invoices: one reads the data-dictionary
 * configuration and one saves an invoice. The save path sits under /ticket, not /specialInvoice,
 * so clients must call it there even though it is declared on this interface.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveSpecialInvoiceRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "specialInvoice", tags = "specialInvoice", description = "the specialInvoiceDetail API")
public interface SpecialInvoiceApi {

    /**
     * 查询接口
     * @return
     */

    @ApiOperation(value = "获取特殊行业发票数据字典配置", notes = "获取特殊行业发票数据字典配置", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/specialInvoice/getConfig",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getConfig();

    /**
     * 新增，
     * @param request
     * @return
     */

    @ApiOperation(value = "保存特殊发票", notes = "保存特殊发票", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "响应结果") })
    @RequestMapping(value = "/ticket/saveSpecialInvoice",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveSpecialInvoice(
            @ApiParam(value = "request" ,required=true )  @Valid SaveSpecialInvoiceRequest request);
}
