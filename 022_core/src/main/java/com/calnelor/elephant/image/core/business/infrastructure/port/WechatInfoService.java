package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.WechatInfoResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.RequestLine;

/**
 * feign interface of wechat platfrom.
 */

public interface WechatInfoService extends ApiClient.Api {

  /**
   * 获取wechat info
   *
   * @return response
   */
  @RequestLine("GET /api/global/v2/wechat/info")
  @Headers({"Content-type: application/json","Accept: application/json","X-Caller-AppName: elephant-image"})
  WechatInfoResponse wechatInfo();
}
