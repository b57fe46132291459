/*
 * Turns exceptions from subclass controllers into a DataResult body. Each handler picks a status
 * code and message by exception type and passes them to handleValue, which builds the result and
 * logs a warning unless the code equals the service-OK status. Every handler allows cross-origin
 * calls from any origin.
 */
package com.calnelor.ultraman.bpm.support.basic;

import com.calnelor.ultraman.bpm.exception.CommonException;
import com.calnelor.ultraman.bpm.exception.InternalServiceException;
import com.calnelor.ultraman.bpm.exception.UnauthorizedException;
import com.calnelor.ultraman.bpm.exception.constant.CommonStatusCode;
import com.calnelor.ultraman.bpm.support.common.builder.ResultBuilder;
import com.calnelor.ultraman.bpm.support.common.builder.vo.DataResult;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 应用级公用Controller，用于统一异常处理
 *
 */
public class BaseAppController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(BaseAppController.class);

    /**
     * Fallback for checked and other exceptions: Spring picks the handler whose declared type is
     * nearest the thrown exception, so this runs only when no narrower handler below matches.
     */
    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public DataResult exception(final Exception e) throws IOException {

        Integer status = HttpStatus.INTERNAL_SERVER_ERROR.value();
        String message = e.getMessage();
        return this.handleValue(status, message);
    }

    /**
     * Catches runtime exceptions that no more specific handler here matches.
     */
    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(RuntimeException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public DataResult exception(final RuntimeException e) throws IOException {

        // The body code here is 400, while the HTTP status set by the annotation stays 500.
        Integer status = HttpStatus.BAD_REQUEST.value();
        String message = e.getMessage();
        return this.handleValue(status, message);
    }

    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(CommonException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DataResult exception(final CommonException e) throws IOException {

        // The body carries the exception's own code rather than the annotated HTTP status, so a
        // CommonException can report any code while the response status stays 400.
        Integer status = e.getCode();
        String message = e.getMessage();
        return this.handleValue(status, message);
    }

    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(InternalServiceException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public DataResult exception(final InternalServiceException e) throws IOException {

        Integer status = e.getCode();
        String message = e.getMessage();
        return this.handleValue(status, message);
    }

    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public DataResult exception(final UnauthorizedException e) throws IOException {

        String message = e.getMessage();
        Integer status = e.getCode();
        return this.handleValue(status, message);
    }

    @CrossOrigin("*")
    @ResponseBody
    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public DataResult exception(final HttpMessageNotReadableException e) throws IOException {
        // The exception's own message is dropped; the body always uses the fixed code and message
        // of REQUEST_PARAMS_INVALID_ERROR.
        final Integer status = CommonStatusCode.REQUEST_PARAMS_INVALID_ERROR.getStatus();
        final String message = CommonStatusCode.REQUEST_PARAMS_INVALID_ERROR.getMessage();
        return this.handleValue(status, message);
    }

    /**
     * The boxed status from the handlers is unboxed into this int, so a null code would throw
     * NullPointerException here.
     */
    private DataResult handleValue(final int status, final String message)
            throws IOException {
        DataResult dataResult = new ResultBuilder<>()
                .code(status).message(message).build();
        // Only non-OK results are logged, using DataResult's toString.
        if (CommonStatusCode.SERVICE_OK.getStatus() != status) {
            log.warn(dataResult.toString());
        }
        return dataResult;
    }
}
