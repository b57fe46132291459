package com.calnelor.elephant.archives.core.business.foundation.exception;

import org.slf4j.helpers.MessageFormatter;

/**
 * Business rule failure; the message may hold {} placeholders filled from the arguments.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message, Object... args) {
        // Placeholders are filled in order, so ("Volume {} not found", 5) gives "Volume 5 not
        // found".
        super(MessageFormatter.arrayFormat(message, args).getMessage());
    }
}
