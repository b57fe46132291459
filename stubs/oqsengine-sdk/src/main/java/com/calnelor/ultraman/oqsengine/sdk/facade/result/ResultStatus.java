/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/** A failed operation and its message. */
public class ResultStatus extends RuntimeException {

    public ResultStatus(String message) {
        super(message, null, false, false);
    }
}
