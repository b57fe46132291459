/*
 * Subclass of ElephantException that forwards its message and cause to the parent's constructors.
 */
package com.calnelor.elephant.basecommon.exception;

public class UltramanException extends ElephantException {
    public UltramanException() {
    }

    /**
     * The message goes to the parent's formatting constructor, so any {} or % in it is treated as
     * format syntax.
     */
    public UltramanException(String message) {
        super(message);
    }

    public UltramanException(String message, Throwable cause) {
        super(message, cause);
    }

    public UltramanException(Throwable cause) {
        super(cause);
    }

    public UltramanException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
