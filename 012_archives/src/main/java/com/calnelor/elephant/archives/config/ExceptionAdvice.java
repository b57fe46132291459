/*
 * Turns exceptions thrown during web request handling into CommonResponse failure bodies and logs
 * each one. Spring picks the handler whose declared type is closest to the thrown exception, so
 * the RuntimeException and Exception handlers only see what the specific handlers do not match.
 * Those two broad paths, plus UltramanException, also raise an alarm through the optional alarm
 * service, tagged with the current trace id and host details. The other handlers only log.
 */
package com.calnelor.elephant.archives.config;

import com.alibaba.fastjson.JSONException;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.basecommon.exception.TokenException;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 全局异常
 *
 */
@ResponseBody
@ControllerAdvice
public class ExceptionAdvice {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionAdvice.class);

    /**
     * Spring injects Optional.empty() when no alarm service bean exists. Alarming then becomes a
     * no-op instead of a startup failure.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @ExceptionHandler(JSONException.class)
    public CommonResponse handleJSONException(JSONException ex) {
        logger.error("[JSONException]传参异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public CommonResponse handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        logger.error("[HttpRequestMethodNotSupportedException]方法类型调用错误", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public CommonResponse handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
        logger.error("[HttpMessageNotReadableException]传参格式异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public CommonResponse progress(MethodArgumentNotValidException e) {
        logger.warn("MethodArgumentNotValidException interceptor,{}",e.getMessage());
        List<ObjectError> objectErrors = e.getBindingResult().getAllErrors();
        // Joins the default message of every field and object error with commas. For example, two
        // failures give "name must not be blank,age must be positive".
        String msg = objectErrors.stream().map(DefaultMessageSourceResolvable::getDefaultMessage)
                .collect(Collectors.joining(","));
        return CommonResponse.failed(msg);
    }

    @ExceptionHandler(TokenException.class)
    public CommonResponse handleTokenException(Exception ex) {
        logger.error("[Exception]用户登入异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    /**
     * Covers javax.validation failures, such as ConstraintViolationException from method-level
     * validation, and returns the raw message.
     */
    @ExceptionHandler(ValidationException.class)
    public CommonResponse handleTokenException(ValidationException ex) {
        logger.error("[ValidationException]请求验证失败", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(BusinessException.class)
    public CommonResponse handleBusinessException(BusinessException ex) {
        // Business errors are logged at warn with an empty message and are never alarmed.
        logger.warn("", ex);
        return CommonResponse.failed(ex.getMessage());
    }


    /**
     * 处理ApplicationException与IllegalArgumentException
     */
    @ExceptionHandler({ApplicationException.class, IllegalArgumentException.class})
    public CommonResponse handleBusinessException(Exception ex) {
        // Logged at error, but unlike the generic path no alarm is sent.
        logger.error("系统异常！", ex);
        return CommonResponse.failed(ex.getMessage());
    }


    @ExceptionHandler(RuntimeException.class)
    public CommonResponse handleRuntimeException(RuntimeException ex) {
        // Unwraps one level of cause and calls handleException directly, not through Spring's
        // dispatch. A wrapped BusinessException is therefore alarmed and answered with its own
        // message. A RuntimeException wrapping an exception whose message is "disk full" returns
        // "disk full".
        Throwable e = ex.getCause();
        if (e == null) {
            return handleException(ex);
        } else {
            return handleException((Exception) e);
        }
    }

    @ExceptionHandler(UltramanException.class)
    public CommonResponse handleUltramanException(UltramanException ex) {
        logger.error("handleUltramanException", ex);
        alarm(ex);
        // The client gets a fixed busy message; the real message reaches only the log and the
        // alarm.
        return CommonResponse.failed("系统繁忙，请稍后再试");
    }

    @ExceptionHandler(Exception.class)
    public CommonResponse handleException(Exception ex) {
        logger.error("handleException", ex);
        alarm(ex);
        return CommonResponse.failed(ex.getMessage());
    }


    private void alarm(Exception ex) {
        alarmService.ifPresent(service -> {
            // Starts true so that a failed host lookup still alarms: ip and hostName stay null and
            // checkIsDing is skipped.
            boolean isDing = true;
            String ip = null;
            String hostName = null;
            String env = System.getProperty("env");
            try {
                InetAddress addr = InetAddress.getLocalHost();
                ip = addr.getHostAddress();
                hostName = addr.getHostName();

                isDing = checkIsDing(ex);
            } catch (UnknownHostException e) {
                // ignore exception
            }


            if (isDing) {
                service.createHttpNotice(TraceContext.getContextTraceId(), ex, "", null, env + ";" + ip + ";" + hostName);
            }


        });

    }


    private boolean checkIsDing(Exception ex) {
        boolean isDing = true;
        // Suppresses alarms only when the whole message equals "Broken pipe", ignoring case. A
        // longer message that merely contains it still alarms.
        if (StringHelp.ignoreCaseEquals("Broken pipe", ex.getMessage())) {
            isDing = false;
        }

        return isDing;
    }
}
