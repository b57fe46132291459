/*
 * General application exception created from a message, an ErrorCode, a cause, or a {}-style
 * format with arguments, keeping the code or the formatted text.
 */
package com.calnelor.elephant.archives.core.business.foundation.exception;

import com.calnelor.elephant.archives.core.business.exception.BusinessErrorCode;

public class ApplicationException extends BusinessRuntimeException {

  private ErrorCode errorCode;
  private String message;

  public ApplicationException(String msg){
    super(msg);
  }

  public ApplicationException(ErrorCode errorCode){
    super(errorCode.getMessage());
    this.errorCode =errorCode;
  }

  /**
   * Formats twice, once for the superclass message and once for the field.
   */
  public ApplicationException(String format,Throwable cause,Object... objects){
    super(formatMessage(format,objects),cause);
    this.message = formatMessage(format,objects);
  }

  /**
   * Wrapping a bare cause falls back to the system error code and its message.
   */
  public ApplicationException(Throwable cause){
    super(BusinessErrorCode.SYSTEM_EXCEPITON.getMessage(),cause);
    this.errorCode = BusinessErrorCode.SYSTEM_EXCEPITON;
    this.message = this.errorCode.getMessage();
  }

  public ApplicationException(String format,Object... objects){
    super(formatMessage(format,objects));
    this.message = formatMessage(format,objects);
  }



}
