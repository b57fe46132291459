package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.TaxwareResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.VoucherRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.VoucherResultDTO;
import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * feign interface of taxware model.
 */

public interface TaxwareService extends ApiClient.Api {

  /**
   * 获取版式文件预览图
   * @param vouchers requestbody
   * @return response
   */
  @RequestLine("POST /api/tg/r/{tenantCode}/taxware/v2/output/invoice/vouchers")
  @Headers({"Content-type: application/json","Accept: application/json","X-Caller-AppName: elephant-image"})
  @LogApi(methodCode = "vouchers", methodDescription = "获取版式文件预览图"
                , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
                , receiver = ReceiverEnum.JANUS, methodType = MethodTypeEnum.POST)
  TaxwareResponse<VoucherResultDTO> vouchers(@Param("tenantCode") String tenantCode, @RequestBody VoucherRequest vouchers);
}
