/*
 * Turns exceptions thrown from controllers into CommonResponse failure bodies. Only TokenException
 * gets HTTP 401; every other handler answers 200 with a failed body. Exceptions whose class lives
 * under com.calnelor count as business errors and return their own message. Any other exception is
 * logged, answered with a generic message and, when an alarm service bean exists, reported with
 * trace id, URL, request parameters and host details.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.fastjson.JSONException;
import com.calnelor.elephant.basecommon.exception.TokenException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@ControllerAdvice
public class ExceptionAdvice {
    private static final Logger logger = LoggerFactory.getLogger(ExceptionAdvice.class);

    @Resource
    private HttpServletRequest request;

    /**
     * With required = false and an Optional field, a missing alarm bean leaves the Optional empty,
     * and the alarm step is skipped.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    /**
     * 入参异常
     */
    @ExceptionHandler(value = JSONException.class)
    public ResponseEntity<CommonResponse> handleJSONException(JSONException ex) {
        logger.error("传参异常", ex);
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    /**
     * 方法类型调用错误
     */
    @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<CommonResponse> handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        logger.error("方法类型调用错误", ex);
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    /**
     * 传参格式异常
     */
    @ExceptionHandler(value = HttpMessageNotReadableException.class)
    public ResponseEntity<CommonResponse> handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
        logger.error("传参格式异常", ex);
        // The parser's own message is not returned; the client gets a fixed hint instead.
        return ResponseEntity.ok(CommonResponse.failed("传参格式异常，请检查后再试！"));
    }


    /**
     * token异常处理
     */
    @ExceptionHandler(value = TokenException.class)
    public ResponseEntity<CommonResponse> handleTokenException(Exception e) {
        logger.error(e.getMessage());
        // Only the message is logged, without a stack trace.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(CommonResponse.failed(e.getMessage()));
    }

    /**
     * 数据校验异常
     */
    @ExceptionHandler(value = ValidationException.class)
    public ResponseEntity<CommonResponse> handleTokenException(ValidationException ex) {
        logger.error("请求验证失败：" + ex.getMessage());
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }


    /**
     * 服务系统内部异常
     */
    @ExceptionHandler(value = RuntimeException.class)
    public ResponseEntity<CommonResponse> handleRuntimeException(RuntimeException ex) {
        // Wrapped exceptions from outside the project are judged by their cause, so a business
        // exception thrown inside a RuntimeException still gets its own message back.
        Throwable e = ex.getCause();
        // The package test is on the outer class, so a project exception is answered with its own
        // message even when it has a cause.
        if (e == null || ex.getClass().getPackage().getName().startsWith("com.calnelor")) {
            return handleException(ex);
        }
        // handleException is called directly, so its business test runs on the cause's class. For
        // example, a framework RuntimeException wrapping a com.calnelor exception returns that
        // inner message.
        return handleException((Exception) e);

    }

    /**
     * 全局异常捕捉处理
     */
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<CommonResponse> handleException(Exception ex) {
        // Read before the removals below so the alarm still carries the trace id.
        String traceId = MDC.get("traceId");
        // 业务异常
        if (ex.getClass().getPackage().getName().startsWith("com.calnelor")) {
            // The trace id is removed on both the business and the system path.
            MDC.remove("traceId");
            return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
        }
        // 系统异常
        logger.error("服务内部异常", ex);
        MDC.remove("traceId");
        String url = request != null ? request.getRequestURI() : "";
        // Each parameter's values are joined with commas, e.g. id=1&id=2 becomes id -> "1,2";
        // without a request the map is null.
        Map<String, String> params = request != null ? request.getParameterMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> StringUtils.join(entry.getValue(), ","))) : null;
        alarmService.ifPresent(service -> {
            boolean isDing = true;
            String ip = null;
            String hostName = null;
            try {
                InetAddress addr = InetAddress.getLocalHost();
                ip = addr.getHostAddress();
                hostName = addr.getHostName();
                // Runs inside the try, so if the host lookup fails checkIsDing is skipped, isDing
                // stays true, and the notice goes out with null ip and host name.
                isDing = checkIsDing(ex);
            } catch (UnknownHostException ignored) {
            }
            if (isDing) {
                // The last argument is "env;ip;hostName", with env taken from the env system
                // property.
                service.createHttpNotice(traceId, ex, url, params, System.getProperty("env") + ";" + ip + ";" + hostName);
            }

        });
        return ResponseEntity.ok(CommonResponse.failed("系统故障，请联系管理员！"));
    }
    
    /**
     * Compares the message with "Broken pipe" through StringHelp.ignoreCaseEquals; a match turns
     * the alarm off, and any other message keeps it on.
     */
    private boolean checkIsDing(Exception ex) {
        boolean isDing = true;
        if (StringHelp.ignoreCaseEquals("Broken pipe", ex.getMessage())) {
            isDing = false;
        }

        return isDing;
    }


}
