// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils.exception;

import org.slf4j.helpers.MessageFormatter;

/** A business error; the message may hold {} placeholders that take the arguments in order. */
public class BusinessException extends RuntimeException {

    public BusinessException(String message, Object... args) {
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }
}
