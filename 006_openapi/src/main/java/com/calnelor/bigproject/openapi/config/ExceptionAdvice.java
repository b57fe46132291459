/*
 * Turns exceptions thrown during request handling into CommonResponse failure bodies. Dedicated
 * handlers cover JSON errors, wrong HTTP method, unreadable bodies, token and validation errors.
 * Token failures answer 401 and the rest answer 200 with a failure body. Runtime exceptions are
 * unwrapped to their cause where useful and passed to handleException. That method decides by
 * package whether the message is shown to the caller or logged, alarmed and replaced by a generic
 * text.
 */
package com.calnelor.bigproject.openapi.config;

import com.alibaba.fastjson.JSONException;
import com.calnelor.elephant.basecommon.exception.TokenException;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.util.Optional;

import javax.validation.ValidationException;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 异常拦截器.
 *
 */
@ResponseBody
@ControllerAdvice
public class ExceptionAdvice {
    private static final Logger logger = LoggerFactory.getLogger(ExceptionAdvice.class);

    /**
     * When no XplatExceptionAlarmService bean exists, Spring injects an empty Optional and
     * handleException skips the alarm.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @ExceptionHandler(value = JSONException.class)
    public ResponseEntity<CommonResponse> handleJSONException(JSONException ex) {
        logger.error("传参异常", ex);
        // Answers HTTP 200 with a failure body carrying the parser message, so callers must read
        // the body rather than the status.
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<CommonResponse> handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        logger.error("方法类型调用错误", ex);
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    public ResponseEntity<CommonResponse> handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
        logger.error("传参格式异常", ex);
        // A fixed text is returned instead of the converter's message, which is only logged.
        return ResponseEntity.ok(CommonResponse.failed("传参格式异常，请检查后再试！"));
    }

    /**
     * The parameter is typed Exception, but Spring routes only TokenException here; this is the
     * only handler answering 401.
     */
    @ExceptionHandler(TokenException.class)
    public ResponseEntity<CommonResponse> handleTokenException(Exception e) {
        logger.error(e.getMessage());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(CommonResponse.failed(e.getMessage()));
    }

    /**
     * This overload of the token handler's name handles ValidationException and logs the message
     * without a stack trace.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<CommonResponse> handleTokenException(ValidationException ex) {
        logger.error("请求验证失败：" + ex.getMessage());
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    @ExceptionHandler(value = RuntimeException.class)
    public ResponseEntity<CommonResponse> handleRuntimeException(RuntimeException ex) {
        Throwable e = ex.getCause();
        // Spring prefers the most specific handler, so the typed handlers above win for their own
        // classes. Example: a third-party RuntimeException wrapping an SQLException sends the
        // SQLException on, where it is logged, alarmed and masked.
        if (e == null || ex.getClass().getPackage().getName().startsWith("com.calnelor")) {
            // With no cause, or a project exception, the exception itself goes to the generic
            // handler; otherwise the cause is unwrapped and classified instead of the wrapper.
            return ExceptionAdvice.this.handleException(ex);
        }
        // This is a direct call, not Spring dispatch, so an unwrapped cause is judged by package
        // alone, even if a typed handler above exists for it.
        return ExceptionAdvice.this.handleException((Exception) e);
    }

    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<CommonResponse> handleException(Exception ex) {
        // Exceptions whose class lives under com.calnelor pass their message to the caller
        // without logging or alarming; all others are logged, alarmed and masked.
        if (ex.getClass().getPackage().getName().startsWith("com.calnelor")) {
            return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
        } else {
            logger.error("服务内部异常", ex);
            // The SkyWalking trace id ties the alarm to the request trace; the remaining arguments
            // are passed as an empty string and nulls.
            alarmService.ifPresent(service -> service.createHttpNotice(TraceContext.traceId(), ex, "", null, null));
        }
        // Non-project exceptions reach this point and get a generic message in place of their own.
        return ResponseEntity.ok(CommonResponse.failed("系统故障，请联系管理员！"));
    }
}
