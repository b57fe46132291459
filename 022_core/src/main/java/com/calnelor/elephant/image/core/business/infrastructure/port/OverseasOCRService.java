package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * feign interface of melete model (Overseas Billing).
 */

public interface OverseasOCRService extends ApiClient.Api {

  /**
   * 海外发票-发起识别
   * @param meleteRequest
   * @return
   */
  @RequestLine("POST /oversea/oversea/upload")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "overseasSendOCR", methodDescription = "海外发票发起识别"
            , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
            , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendOCR(@RequestBody MeleteRequest meleteRequest);

  /**
   * 海外发票获取结果
   * @param taskIds
   * @return
   */
  @RequestLine("GET /oversea/oversea/getRegResult?batch={taskIds}")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "overseasSelectResult", methodDescription = "海外发票获取结果"
          , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
          , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.GET)
  MeleteResponse selectResult(@Param("taskIds") String taskIds);
}
