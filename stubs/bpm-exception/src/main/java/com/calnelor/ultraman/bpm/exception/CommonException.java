// Stand-in for the BPM exception library (com.calnelor.ultraman.bpm.exception), which is not served.
package com.calnelor.ultraman.bpm.exception;

import com.calnelor.ultraman.bpm.exception.constant.CommonStatusCode;

/** A BPM error carrying its status code. */
public class CommonException extends RuntimeException {

    private final Integer code;

    public CommonException(Integer code, String message) {
        super(message);
        this.code = code;
    }

    public CommonException(String message) {
        this(CommonStatusCode.REQUEST_PARAMS_INVALID_ERROR.getStatus(), message);
    }

    public Integer getCode() {
        return code;
    }
}
