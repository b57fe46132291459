/*
 * Holds one error code, its message, function and owning tenant.
 */
package com.calnelor.elephant.image.core.business.errorcode;

public class ErrorCode {

  public long id;

  private String errorCode;

  private String message;

  private String codeFunction;

  private String tenantCode;
}
