/*
 * Numeric business error codes with their messages, exposed through the ErrorCode interface so
 * exceptions can carry them.
 */
package com.calnelor.elephant.archives.core.business.exception;

import com.calnelor.elephant.archives.core.business.foundation.exception.ErrorCode;

public enum  BusinessErrorCode implements ErrorCode {
  SYSTEM_EXCEPITON(1000,"系统出错了"),
  WAREHOUSE_ADD_LOCATION(9000,"库位存在"),
  WAREHOUSE_NOT_EXIST(9001,"仓库不存在"),
  WAREHOUSE_HAS_EXIST(9002,"仓库已存在"),
  ;

  private final int errCode;
  private final String errDesc;
  /**
   * The Integer parameter is unboxed into the int field, so a null code would throw.
   */
  BusinessErrorCode(Integer errCode, String errDesc){
    this.errCode = errCode;
    this.errDesc = errDesc;
  }

  @Override
  public int getCode() {
    return errCode;
  }

  @Override
  public String getMessage() {
    return errDesc;
  }




}
