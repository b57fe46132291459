/*
 * Serializable contract pairing a numeric error code with its message.
 */
package com.calnelor.elephant.archives.core.business.foundation.exception;

import java.io.Serializable;

public interface ErrorCode extends Serializable {


   int getCode();

   String getMessage();

}
