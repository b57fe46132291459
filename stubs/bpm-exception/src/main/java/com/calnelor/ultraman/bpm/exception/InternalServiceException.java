// Stand-in for the BPM exception library (com.calnelor.ultraman.bpm.exception), which is not served.
package com.calnelor.ultraman.bpm.exception;

import com.calnelor.ultraman.bpm.exception.constant.CommonStatusCode;

public class InternalServiceException extends CommonException {

    public InternalServiceException(String message) {
        super(CommonStatusCode.INTERNAL_SERVICE_ERROR.getStatus(), message);
    }
}
