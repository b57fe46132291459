package com.calnelor.elephant.image.core.business.infrastructure.feign;

import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceBatchIdRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * feign interface of ultraman.
 */

public interface UltramanClient extends ApiClient.Api {

  /**
   * 新增或更新特殊发票
   * @param ultramanSpecialInvoiceRequest invoice
   * @return response
   */
  @RequestLine("POST /api/global/phoenix-kylie-service/api/v1/invoice/upsert/")
  @Headers({"Content-type: application/json","Accept: application/json"})
  UltramanSpecialInvoiceResponse<Boolean> upsertSpecialInvoice(@RequestBody UltramanSpecialInvoiceRequest ultramanSpecialInvoiceRequest);

  /**
   * 检索特殊发票
   *
   * @param source source
   * @param id id
   * @return response
   */
  @RequestLine("GET /api/global/phoenix-kylie-service/api/v1/invoice?source={source}&id={id}")
  @Headers({"Content-type: application/json","Accept: application/json"})
  UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> searchSpecialInvoice(@Param("source") String source,
      @Param("id") String id);

  /**
   * 删除特殊发票
   *
   * @param source source
   * @param id id
   * @return response
   */
  @RequestLine("DELETE /api/global/phoenix-kylie-service/api/v1/invoice?source={source}&id={id}")
  @Headers({"Content-type: application/json","Accept: application/json"})
  UltramanSpecialInvoiceResponse<Integer> removeSpecialInvoice(@Param("source") String source,
      @Param("id") String id);

  /**
   * 批量删除特殊发票
   *
   * @param ultramanSpecialInvoiceBatchIdRequest ids
   * @return response
   */
  @RequestLine("DELETE /api/global/phoenix-kylie-service/api/v1/invoice/list")
  @Headers({"Content-type: application/json","Accept: application/json"})
  UltramanSpecialInvoiceResponse<Integer> batchRemoveSpecialInvoice(
      @RequestBody UltramanSpecialInvoiceBatchIdRequest ultramanSpecialInvoiceBatchIdRequest);
}
