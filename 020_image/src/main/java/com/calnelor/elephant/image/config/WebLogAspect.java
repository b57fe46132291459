/*
 * Logs at debug level each public call on a *Controller class under the image controller package,
 * unless the method carries NotLog. Before the call it stores the start time and a request log
 * entry. After a normal return it logs a response entry with the elapsed time. After a throw it
 * logs the error. startTime and req are thread locals, so concurrent requests keep separate state,
 * and both after-advices clear them so a pooled servlet thread does not carry them into its next
 * request.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.logger.entity.RequestLogEntity;
import com.calnelor.elephant.basecommon.logger.entity.ResponseLogEntity;
import com.calnelor.general.utils.lang.SystemClock;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Description: 拦截所有客户端请求日志
 */
public class WebLogAspect {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    ThreadLocal<Long> startTime = new ThreadLocal<>();

    /**
     * Holds the request entry between doBefore and doAfterReturning; null means no response line
     * should be written.
     */
    ThreadLocal<RequestLogEntity> req = new ThreadLocal<>();

    @Pointcut("execution(public * com.calnelor.elephant.image.controller..*Controller.*(..))")
    public void webLog() {
    }

    @Pointcut("@annotation(com.calnelor.elephant.basecommon.annotation.NotLog)")
    public void notLog() {

    }

    /**
     * The start time is set first, so it is stored even when no request entry is built.
     */
    @Before("webLog() && !notLog()")
    public void doBefore(JoinPoint joinPoint) throws Throwable {
        startTime.set(SystemClock.now());
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // Outside a servlet request no attributes are bound, so the call is not logged.
            if (attributes == null) {
                req.set(null);
                return;
            }
            HttpServletRequest request = attributes.getRequest();
            // 记录下请求内容
            writeAppRequest(joinPoint, request);
        } catch (Exception ex) {
            // Failures while building the entry are only logged so the controller still runs; req
            // then holds no entry and the response is not logged.
            logger.error("拦截参数记录下请求内容出现异常：" + ex);
        }

    }

    @AfterReturning(returning = "ret", pointcut = "webLog() && !notLog()")
    public void doAfterReturning(Object ret) {
        try {
            if (req.get() == null) {
                return;
            }
            // 处理完请求，返回内容
            Long time = SystemClock.now() - startTime.get();
            writeAppResponse(req.get(), ret, time);
        } catch (Exception e) {
            logger.error("拦截返回记录下返回内容出现异常：" + e);
        } finally {
            // Runs on every path, including the early return, so neither thread local leaks.
            req.remove();
            startTime.remove();
        }
    }

    /**
     * A failed call is logged here and its request entry is dropped without a response line.
     */
    @AfterThrowing(throwing = "throwable", pointcut = "webLog() && !notLog()")
    public void exception(Throwable throwable) {
        logger.error("请求异常！", throwable);
        startTime.remove();
        req.remove();
    }

    /**
     * 请求日志组装
     */
    private void writeAppRequest(JoinPoint joinPoint, HttpServletRequest request) {
        // Arguments are serialised back to back with no separator, e.g. {"a":1} and "x" give
        // {"a":1}"x"; DisableCircularReferenceDetect writes repeated objects in full instead of as
        // fastjson $ref markers.
        StringBuffer requestParm = new StringBuffer("");
        if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0) {
            for (int i = 0; i < joinPoint.getArgs().length; i++) {
                requestParm.append(JSON.toJSONString(joinPoint.getArgs()[i]
                        , SerializerFeature.DisableCircularReferenceDetect));
            }
        }
        RequestLogEntity logEntity = new RequestLogEntity();
        logEntity.setTitle("请求报文");
        // Name is the last path segment, e.g. /image/ticket/get gives get.
        logEntity.setName(request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1));
        logEntity.setUrl(request.getRequestURL().toString());
        logEntity.setIp(request.getRemoteAddr());
        logEntity.setRequestStr(requestParm.toString());
        req.set(logEntity);

        logger.debug(JSON.toJSONString(logEntity));
    }

    /**
     * 返回日志组装
     */
    private void writeAppResponse(RequestLogEntity reqEntity, Object ret, Long time) {
        ResponseLogEntity logEntity = new ResponseLogEntity();
        logEntity.setTitle("返回报文");
        // Copies the request entry's identifying fields so request and response lines can be
        // matched.
        logEntity.setRid(reqEntity.getRid());
        logEntity.setName(reqEntity.getName());
        logEntity.setUrl(reqEntity.getUrl());
        logEntity.setIp(reqEntity.getIp());
        logEntity.setResponseStr(JSON.toJSONString(ret));
        logEntity.setTime(time);

        logger.debug(JSON.toJSONString(logEntity));

    }
}
