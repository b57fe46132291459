/*
 * Logs request and response JSON at debug level around public methods of *Controller classes under
 * the controller package, skipping methods marked NotLog. doBefore stores a start time and a
 * RequestLogEntity in thread-locals and puts a fresh traceId into MDC. doAfterReturning computes
 * the elapsed time, logs the response, removes the traceId and clears the stored entity. It runs
 * only on normal return, so after an exception the MDC traceId stays until the next doBefore on
 * that thread.
 */
package com.calnelor.elephant.wilmar.image.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.logger.entity.RequestLogEntity;
import com.calnelor.elephant.basecommon.logger.entity.ResponseLogEntity;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class WebLogAspect {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Overwritten on each call but never removed.
     */
    ThreadLocal<Long> startTime = new ThreadLocal<>();

    ThreadLocal<RequestLogEntity> req = new ThreadLocal<>();

    @Pointcut("execution(public * com.calnelor.elephant.wilmar.image.controller..*Controller.*(..))")
    public void webLog() {
    }

    @Pointcut("@annotation(com.calnelor.elephant.basecommon.annotation.NotLog)")
    public void notLog() {
    }

    @Before(value = "webLog() && !notLog()")
    public void doBefore(final JoinPoint joinPoint) throws Throwable {
        // Set before the request check, so it is written even when no request is bound.
        startTime.set(System.currentTimeMillis());
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // No request bound to this thread, for example a call from a non-web thread; the null
            // makes doAfterReturning skip logging.
            if (attributes == null) {
                req.set(null);
                return;
            }
            HttpServletRequest request = attributes.getRequest();
            writeAppRequest(joinPoint, request);
        } catch (Exception ex) {
            logger.error("拦截参数记录下请求内容出现异常：" + ex);
        }
    }

    @AfterReturning(returning = "ret", pointcut = "webLog() && !notLog()")
    public void doAfterReturning(final Object ret) {
        try {
            if (req.get() == null) {
                return;
            }
            Long time = System.currentTimeMillis() - startTime.get();
            writeAppResponse(req.get(), ret, time);
        } catch (Exception e) {
            logger.error("拦截返回记录下返回内容出现异常：" + e);
        } finally {
            // Clears the entity even when writing fails, so a pooled thread does not carry it into
            // its next request.
            req.remove();
        }
    }

    private void writeAppRequest(final JoinPoint joinPoint, HttpServletRequest request) {
        StringBuffer requestParm = new StringBuffer("");
        if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0) {
            for (int i = 0; i < joinPoint.getArgs().length; i++) {
                // Arguments are joined with no separator, so "a" and 5 give "a"5. With
                // circular-reference detection off, repeated objects are written in full instead
                // of as $ref.
                requestParm.append(JSON.toJSONString(joinPoint.getArgs()[i], SerializerFeature.DisableCircularReferenceDetect));
            }
        }
        //生成一个traceId放进MDC中
        String traceId = UUID.randomUUID().toString().replaceAll("-", "");
        // Every log line on this thread carries this traceId until writeAppResponse removes it.
        MDC.put("traceId", traceId);
        RequestLogEntity logEntity = new RequestLogEntity();
        logEntity.setTitle("请求报文");
        // The rid pairs this entry with its response log. The name below is "upload" for
        // /api/image/upload and empty when the URI ends with "/".
        logEntity.setRid(traceId);
        //取请求路径的最后一段作为名称
        logEntity.setName(request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1));
        logEntity.setUrl(request.getRequestURL().toString());
        logEntity.setIp(request.getRemoteAddr());
        logEntity.setRequestStr(requestParm.toString());
        req.set(logEntity);
        logger.debug(JSON.toJSONString(logEntity));
    }

    private void writeAppResponse(final RequestLogEntity reqEntity, final Object ret, final Long time) {
        ResponseLogEntity logEntity = new ResponseLogEntity();
        logEntity.setTitle("返回报文");
        // Copies the request's identifying fields so request and response lines can be matched by
        // rid.
        logEntity.setRid(reqEntity.getRid());
        logEntity.setName(reqEntity.getName());
        logEntity.setUrl(reqEntity.getUrl());
        logEntity.setIp(reqEntity.getIp());
        logEntity.setResponseStr(JSON.toJSONString(ret));
        logEntity.setTime(time);
        logger.debug(JSON.toJSONString(logEntity));
        // Reached only on normal return with a request bound; on other paths the traceId stays in
        // MDC.
        MDC.remove("traceId");
    }
}
