/*
 * Feign client contract, extending ApiClient.Api, for a user-center service with two login calls:
 * a client login and a normal login that returns a token.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.UserLoginRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.UserLoginResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.feign.ApiClient;

import feign.Headers;
import feign.RequestLine;

public interface UserAppService extends ApiClient.Api {

  /**
   * Both calls send and accept JSON and name the caller through the X-Caller-AppName header; this
   * one posts a UserLoginRequest to the client login endpoint.
   */
  @RequestLine("POST /api/client/login")
  @Headers({
      "Content-type: application/json",
      "Accept: application/json",
      "X-Caller-AppName: archives-service"
  })
  UserLoginResponse login(UserLoginRequest model);

  /**
   * Posts a TokenRequest to the normal login endpoint and maps the reply to a TokenResponse.
   */
  @RequestLine("POST /api/normal/login")
  @Headers({
      "Content-type: application/json",
      "Accept: application/json",
      "X-Caller-AppName: archives-service"
  })
  TokenResponse getToken(TokenRequest token);

}
