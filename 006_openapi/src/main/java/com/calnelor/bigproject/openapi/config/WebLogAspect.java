/*
 * Logs the request and response of matched controller methods at debug level. doBefore stores the
 * start time and a RequestLogEntity in thread locals. doAfterReturning reads them on the same
 * thread to log the result and the elapsed milliseconds. Only normal returns are logged. Any
 * exception inside the logging is caught and logged, so the controller call is unaffected.
 */
package com.calnelor.bigproject.openapi.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.logger.entity.RequestLogEntity;
import com.calnelor.elephant.basecommon.logger.entity.ResponseLogEntity;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * web日志拦截器.
 *
 */
@Aspect
@Component
public class WebLogAspect {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Thread-local because concurrent requests run on separate servlet threads; each new request
     * on a thread overwrites the previous values.
     */
    ThreadLocal<Long> startTime = new ThreadLocal<>();
    ThreadLocal<RequestLogEntity> req = new ThreadLocal<>();


    /**
     * Matches public methods of any class named *Controller in that package or its subpackages.
     */
    @Pointcut("execution(public * com.calnelor.elephant.image.openapi.controller..*Controller.*(..))")
    public void webLog() {
    }

    @Before("webLog()")
    public void doBefore(JoinPoint joinPoint) throws Throwable {
        // Set before the try, so a start time exists even if request logging fails.
        startTime.set(System.currentTimeMillis());
        try {
            // 接收到请求，记录请求内容
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // getRequestAttributes returns null off a request thread; the resulting exception is
            // caught below.
            HttpServletRequest request = attributes.getRequest();
            writeAppRequest(joinPoint, request);
        } catch (Exception ex) {
            logger.error("拦截参数记录下请求内容出现异常：" + ex);
        }
    }


    @AfterReturning(returning = "ret", pointcut = "webLog()")
    public void doAfterReturning(Object ret) {
        try {
            // 处理完请求，返回内容
            Long time = System.currentTimeMillis() - startTime.get();
            // If request logging failed, req.get() may be null; the exception that follows is only
            // logged.
            writeAppResponse(req.get(), ret, time);
        } catch (Exception e) {
            logger.error("拦截返回记录下返回内容出现异常：" + e);
        }
    }

    private void writeAppRequest(JoinPoint joinPoint, HttpServletRequest request) {
        StringBuffer requestParm = new StringBuffer("");
        if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0) {
            for (int i = 0; i < joinPoint.getArgs().length; i++) {
                // Arguments are joined with no separator. Example: "abc" and 5 give "abc"5.
                // Circular reference detection is off, so shared objects are written in full
                // instead of as $ref markers.
                requestParm.append(JSON.toJSONString(joinPoint.getArgs()[i], SerializerFeature.DisableCircularReferenceDetect));
            }
        }
        RequestLogEntity logEntity = new RequestLogEntity();
        logEntity.setTitle("请求报文");
        // Takes the last path segment. Example: /api/x/user/login gives "login", and a URI ending
        // in "/" gives an empty name.
        logEntity.setName(request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1));
        logEntity.setUrl(request.getRequestURL().toString());
        logEntity.setIp(request.getRemoteAddr());
        logEntity.setRequestStr(requestParm.toString());
        req.set(logEntity);
        logger.debug(JSON.toJSONString(logEntity));
    }

    private void writeAppResponse(RequestLogEntity reqEntity, Object ret, Long time) {
        ResponseLogEntity logEntity = new ResponseLogEntity();
        logEntity.setTitle("返回报文");
        logEntity.setName(reqEntity.getName());
        logEntity.setUrl(reqEntity.getUrl());
        logEntity.setIp(reqEntity.getIp());
        // Serialized with default features, so repeated references in the result may appear as
        // fastjson $ref markers.
        logEntity.setResponseStr(JSON.toJSONString(ret));
        logEntity.setTime(time);
        logger.debug(JSON.toJSONString(logEntity));
    }
}
