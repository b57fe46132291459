/*
 * Check-specific exception whose constructors forward a cause, or a message format with arguments
 * and an optional cause, straight to ElephantException.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check;

import com.calnelor.elephant.basecommon.exception.ElephantException;

/**
 * 检查异常
 **/
public class CheckException extends ElephantException {

    public CheckException() {
    }

    public CheckException(Throwable cause) {
        super(cause);
    }

    public CheckException(String format, Object... objects) {
        super(format, objects);
    }

    public CheckException(String format, Throwable throwable, Object... objects) {
        super(format, throwable, objects);
    }
}
