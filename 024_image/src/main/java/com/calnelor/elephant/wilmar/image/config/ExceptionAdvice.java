/*
 * Turns exceptions thrown while handling requests into CommonResponse failure bodies. Most
 * handlers answer HTTP 200 with a failure body; only TokenException gets 401.
 * handleRuntimeException may unwrap one cause and then always delegates to the catch-all
 * handleException. handleException passes messages of com.calnelor exceptions straight through.
 * For any other exception it logs, raises an alarm when an alarm service bean exists, and replies
 * with a fixed generic message.
 */
package com.calnelor.elephant.wilmar.image.config;

import com.alibaba.fastjson.JSONException;
import com.calnelor.elephant.basecommon.exception.TokenException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.net.InetAddress;
import java.net.UnknownHostException;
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

@ResponseBody
@ControllerAdvice
public class ExceptionAdvice {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionAdvice.class);

    /**
     * With no alarm service bean present this Optional is empty, and handleException's ifPresent
     * block is skipped entirely.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @ExceptionHandler(JSONException.class)
    public ResponseEntity<CommonResponse> handleJSONException(JSONException ex) {
        logger.error("传参异常",ex);
        // Status stays 200, so clients must read the failure flag in the body to detect the error.
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }


    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<CommonResponse> handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        logger.error("方法类型调用错误",ex);
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }

    @ExceptionHandler(org.springframework.http.converter.HttpMessageNotReadableException.class)
    public ResponseEntity<CommonResponse> handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
        logger.error("传参格式异常",ex);
        // Returns a fixed message rather than the parser's detail, which can expose internal type
        // names.
        return ResponseEntity.ok(CommonResponse.failed("传参格式异常，请检查后再试！"));
    }

    /**
     * Only handler that changes the HTTP status (401), and it logs just the message without a
     * stack trace.
     */
    @ExceptionHandler(TokenException.class)
    public ResponseEntity<CommonResponse> handleTokenException(Exception e) {
        logger.error(e.getMessage());
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(CommonResponse.failed(e.getMessage()));
    }

    /**
     * Shares the method name above by overloading, but handles ValidationException and answers
     * 200.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<CommonResponse> handleTokenException(ValidationException ex) {
        logger.error("请求验证失败："+ex.getMessage());
        return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
    }


    //服务内部统一异常
    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<CommonResponse> handleRuntimeException(RuntimeException ex) {
        // Unwraps one level so a wrapped cause from outside the project is judged by its own
        // package; the cast assumes the cause is an Exception, an Error cause would throw
        // ClassCastException here.
        Throwable e = ex.getCause();
        // The package test is on the thrown exception itself, not on its cause. For example, an
        // IllegalStateException wrapping an SQLException goes on as the SQLException, which is
        // then logged and masked. A com.calnelor exception that has a cause is passed on
        // unchanged, so its own message reaches the client.
        if (e == null || ex.getClass().getPackage().getName().startsWith("com.calnelor")){
            return handleException(ex);
        }else {
            return handleException((Exception) e);
        }

    }

    /**
     * Catch-all; exceptions from com.calnelor packages pass their message to the caller
     * unlogged, others are logged, alarmed and masked with a generic message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<CommonResponse> handleException(Exception ex) {
        //是Common异常时，直接返回给前端
        if (ex.getClass().getPackage().getName().startsWith("com.calnelor")){
            return ResponseEntity.ok(CommonResponse.failed(ex.getMessage()));
        }
        logger.error("服务内部异常",ex);
        alarmService.ifPresent( service -> {
            boolean isDing = true;
            String ip = null;
            String hostName = null;
            // A missing "env" property stays null and is rendered as "null" in the notice text.
            String env = System.getProperty("env");
            try {
                InetAddress addr = InetAddress.getLocalHost();
                ip = addr.getHostAddress();
                hostName = addr.getHostName();
                //Broken pipe（管道破裂，是因为向一个没有读进程的管道写数据而产生的，这在网络服务中会经常发生。
                // 比如，一个应用（客户端）向一个已经被关闭（因为超时）的Socket写数据，这个时候就会有SIGPIPE信号）
                if (StringHelp.ignoreCaseEquals("Broken pipe", ex.getMessage())){
                    isDing = false;
                }
            } catch (UnknownHostException e) {
            }
            // The Broken pipe check sits inside the try, so if getLocalHost fails, ip and hostName
            // stay null and the alarm is still sent.
            if (isDing){
                // The last argument has the form env;ip;hostName, and any null part appears as
                // "null".
                service.createHttpNotice(TraceContext.traceId(), ex,"", null,env + ";" + ip + ";" + hostName);
            }
        });

        // The generic message is returned whether or not an alarm was sent.
        return ResponseEntity.ok(CommonResponse.failed("系统故障，请联系管理员！"));
    }
}
