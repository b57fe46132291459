/*
 * Unchecked exception with a fixed message, declared by the versioned update and replace calls.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta.exception;

public class OptimizeConflictException extends RuntimeException{

    public OptimizeConflictException() {
        super("Optimize Conflicted");
    }
}
