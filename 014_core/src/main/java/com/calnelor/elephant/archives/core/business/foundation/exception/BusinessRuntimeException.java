/*
 * Base unchecked business exception that skips stack trace capture and gives subclasses {}-style
 * message formatting.
 */
package com.calnelor.elephant.archives.core.business.foundation.exception;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

public abstract class BusinessRuntimeException extends RuntimeException {
  public BusinessRuntimeException(String msg) {
    super(msg);
  }

  public BusinessRuntimeException(@Nullable String msg, @Nullable Throwable cause) {
    super(msg, cause);
  }

  @Override
  public Throwable fillInStackTrace(){
    return this;
  }

  /**
   * Turns each {} into %s and then applies String.format, so "id:{} name:{}" with 7 and "a" yields
   * "id:7 name:a".
   */
  protected static String formatMessage(String format,Object... objects){
    String formatStr = StringUtils.replace(format,"{}","%s");
    return String.format(formatStr,objects);
  }

}
