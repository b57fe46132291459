/*
 * Declares invoice query and update endpoints whose handlers return Reactor Mono values, so each
 * result is produced asynchronously on subscription. Queries come in a group-wide form and a
 * per-tenant form chosen by the tenantCode path segment. Both answer with a DataListResult of
 * loosely typed maps inside OpenApiResponseV2, while the status update returns an Integer in the
 * same wrapper.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.image.openapi.client.model.QueryTenantsInvoiceRequest;
import com.calnelor.elephant.image.openapi.client.model.SimpleQueryRequest;
import com.calnelor.elephant.image.openapi.client.model.UpdateInvoiceRequest;
import com.calnelor.openapi.domain.entity.common.DataListResult;
import com.calnelor.openapi.domain.entity.common.OpenApiResponseV2;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Map;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import reactor.core.publisher.Mono;

public interface TicketGlobalApi {

	@ApiOperation(value = "集团维度查询发票信息", notes ="集团维度查询发票信息", authorizations = {
			@Authorization(value = "X-Access-Token"),
			@Authorization(value = "X-Operation-Token")
	})
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "数据列表") })
	@RequestMapping(value = "/invoice/v1/tenants/action/query",
			produces = { "application/json" },
			method = RequestMethod.POST)
	Mono<OpenApiResponseV2<DataListResult<Map<String, Object>>>> queryTenantsInvoice(@ApiParam(value = "request" ,required=true )  @Valid QueryTenantsInvoiceRequest request);


	/**
	 * The {tenantCode} segment is bound by parameter name, so POST .../tenant/T1/action/query
	 * gives tenantCode "T1"; the filter criteria arrive as a JSON body.
	 */
	@ApiOperation(value = "租户维度查询发票信息", notes = "租户维度查询发票信息", authorizations = {
			@Authorization(value = "X-Access-Token"),
			@Authorization(value = "X-Operation-Token")
	})
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "数据列表") })
	@RequestMapping(value = "/invoice/v1/tenant/{tenantCode}/action/query",
			produces = { "application/json" },
			method = RequestMethod.POST)
	Mono<OpenApiResponseV2<DataListResult<Map<String, Object>>>> queryTenantInvoices(@PathVariable String tenantCode, @RequestBody SimpleQueryRequest request);


	/**
	 * Uses PUT on a tenant-scoped path, reads UpdateInvoiceRequest from the JSON body and returns
	 * a single Integer instead of a data list.
	 */
	@ApiOperation(value = "租户维度发票状态修改", notes = "租户维度发票状态修改", authorizations = {
			@Authorization(value = "X-Access-Token"),
			@Authorization(value = "X-Operation-Token")
	})
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "数据列表") })
	@RequestMapping(value = "/invoice/v1/tenant/{tenantCode}/action/update",
			produces = { "application/json" },
			method = RequestMethod.PUT)
	Mono<OpenApiResponseV2<Integer>> invoiceStatusUpdate(@PathVariable String tenantCode, @RequestBody UpdateInvoiceRequest request);

}
