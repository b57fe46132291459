// Stand-in for the BPM exception library (com.calnelor.ultraman.bpm.exception), which is not served.
package com.calnelor.ultraman.bpm.exception;

import com.calnelor.ultraman.bpm.exception.constant.CommonStatusCode;

public class UnauthorizedException extends CommonException {

    public UnauthorizedException(String message) {
        super(CommonStatusCode.UNAUTHORIZED.getStatus(), message);
    }
}
