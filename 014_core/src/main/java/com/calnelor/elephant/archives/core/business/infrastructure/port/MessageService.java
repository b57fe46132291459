/*
 * Feign client contract, extending ApiClient.Api, for sending a message to a remote messaging API
 * on behalf of a tenant.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae.MessageContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae.MessageResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import org.springframework.web.bind.annotation.RequestBody;

public interface MessageService extends ApiClient.Api {

  /**
   * 发送消息
   *
   * @param tenantId 租户ID
   * @param message 消息实体
   * @return 发送结果
   */
  @RequestLine("POST /api/{tenantId}/message/v2/mkm/message?appId=1")
  @Headers({
      "Content-type: application/json",
      "Accept: application/json"
  })
  MessageResponse send(@Param("tenantId") Long tenantId, @RequestBody MessageContract message);

}
