package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.MethodTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.FileMeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

/**
 * feign interface of invoice model.
 */

public interface MeleteService extends ApiClient.Api {

  /**
   * 发起识别
   * @param tenantId
   * @param meleteRequest invoice
   * @return response
   */
  @RequestLine("POST /api/{tenantId}/cognition/v1/tasks/invoice/multiple-regions-pro")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "sendOCRNew", methodDescription = "发起识别"
                , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
                , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendOCR(@Param("tenantId") Long tenantId,@RequestBody MeleteRequest meleteRequest);


  /**
   * 发起识别——单票增强识别
   * @param meleteRequest invoice
   * @return response
   */
  @RequestLine("POST /api/{tenantId}/cognition/v1/tasks/invoice-general-pro")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "sendOCRForSingle", methodDescription = "发起识别——单票增强识别" , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
          , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendOCRForSingle(@Param("tenantId") String tenantId, @RequestBody MeleteRequest meleteRequest);


  /**
   * 获取结果
   *
   * @param tenantId
   * @param taskIds
   * @return
   */
  @RequestLine("GET /api/{tenantId}/cognition/v1/tasks?batch={taskIds}")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "selectResult", methodDescription = "获取结果" , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
          , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.GET)
  MeleteResponse selectResult(@Param("tenantId") Long tenantId,  @Param("taskIds") String taskIds);


  /**
   * 发起file转换
   * @param tenantId
   * @param meleteRequest invoice
   * @return response
   */
  @RequestLine("POST /api/{tenantId}/document-process/v1/file-tranform-async")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "sendFileTranForm", methodDescription = "发起file转换"
                , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
                , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendFileTranForm(@Param("tenantId") Long tenantId,@RequestBody FileMeleteRequest meleteRequest);


  /**
   * 发起pdf转换
   * @param tenantId
   * @param meleteRequest invoice
   * @return response
   */
  @RequestLine("POST /api/{tenantId}/document-process/v1/pdf-tranform-multiple-async")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "sendPDFTranForm", methodDescription = "发起pdf转换"
                , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
                , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendPDFTranForm(@Param("tenantId") Long tenantId,@RequestBody MeleteRequest meleteRequest);

  /**
   * 发起ofd转换
   * @param tenantId
   * @param meleteRequest invoice
   * @return response
   */
  @RequestLine("POST /api/{tenantId}/document-process/v1/ofd-tranform-async")
  @Headers({"Content-type: application/json","Accept: application/json"})
  @LogApi(methodCode = "sendOFDTranForm", methodDescription = "发起ofd转换"
                , systemType = SystemTypeEnum.IMAGE, sender = SenderEnum.IMAGE
                , receiver = ReceiverEnum.IMAGE, methodType = MethodTypeEnum.POST)
  MeleteResponse sendOFDTranForm(@Param("tenantId") Long tenantId,@RequestBody MeleteRequest meleteRequest);

}
