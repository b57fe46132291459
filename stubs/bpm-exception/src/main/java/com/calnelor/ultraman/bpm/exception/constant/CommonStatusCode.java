// Stand-in for the BPM exception library (com.calnelor.ultraman.bpm.exception), which is not served.
package com.calnelor.ultraman.bpm.exception.constant;

/** Status codes of BPM results, with their default messages. */
public enum CommonStatusCode {
    SERVICE_OK(1, "success"),
    REQUEST_PARAMS_INVALID_ERROR(400, "request parameters are invalid"),
    UNAUTHORIZED(401, "unauthorized"),
    INTERNAL_SERVICE_ERROR(500, "internal service error");

    private final int status;
    private final String message;

    CommonStatusCode(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
