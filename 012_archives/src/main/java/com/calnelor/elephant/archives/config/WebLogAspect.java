/*
 * Logs a JSON request record before, and a JSON response record after, each public method matched
 * by webLog, linking the two through a trace id. The before advice stores the start time and
 * request record in thread-locals. The after-returning advice reads them, logs duration and
 * response, then clears the record and the trace id. After-returning does not run when the method
 * throws, so the trace id stays set for ExceptionAdvice's alarm.
 */
package com.calnelor.elephant.archives.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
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
 * web日志
 */
@Aspect
@Component
public class WebLogAspect  {


    private static final Logger log = LoggerFactory.getLogger(WebLogAspect.class);



    ThreadLocal<Long> startTime = new ThreadLocal<>();

    /**
     * Kept per thread because the singleton aspect is shared by concurrent requests. A nested
     * matched call on the same thread overwrites it and then clears it, leaving the outer call
     * unlogged.
     */
    ThreadLocal<RequestLogEntity> req = new ThreadLocal<>();

    /**
     * 定义切点Pointcut
     */
    @Pointcut("execution(public * com.calnelor.elephant.archives.controller..*Controller.*(..))" +
            " || execution(public * com.calnelor.elephant.archives.handler..*Handler.*(..))" +
            " || execution(public * com.calnelor.ultraman.oqsengine.sdk.controller..*Controller.*(..))")
    public void webLog() {
    }


    @Before("webLog()")
    public void doBefore(JoinPoint joinPoint) throws Throwable {
        // 接收到请求，记录请求内容
        startTime.set(System.currentTimeMillis());
        try {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // Outside a servlet request, such as a handler run from a non-web thread, no record is
            // kept and the after advice logs nothing.
            if (attributes == null) {
                req.set(null);
                return;
            }
            HttpServletRequest request = attributes.getRequest();

            writeAppRequest(joinPoint, request);
        } catch (Exception ex) {
            // Logging failures are swallowed so they never block the intercepted call.
            log.error("拦截参数记录下请求内容出现异常：" + ex);
        }
    }


    @AfterReturning(returning = "ret", pointcut = "webLog()")
    public void doAfterReturning(Object ret) {
        // 处理完请求，返回内容

        try {
            if (req.get() == null) {
                return;
            }

            // Milliseconds: a start at 1000 and a return at 1250 give 250.
            Long time = System.currentTimeMillis() - startTime.get();

            writeAppResponse(req.get(), ret, time);

        } catch (Exception e) {
            log.error("拦截返回记录下返回内容出现异常：" + e);
        } finally {
            // Runs even when response logging fails. startTime is not removed; the next call on
            // the thread simply overwrites it.
            req.remove();
            TraceContext.removeContextTraceId();
        }



    }


    private void writeAppRequest(JoinPoint joinPoint, HttpServletRequest request) {
        StringBuffer requestParm = new StringBuffer();
        if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0) {
            for (int i = 0; i < joinPoint.getArgs().length; i++) {
                // Each argument is serialized separately and appended with no separator, so args 5
                // and "a" become 5"a". Reference detection is off, so repeated objects are written
                // in full rather than as $ref.
                requestParm.append(JSON.toJSONString(joinPoint.getArgs()[i],SerializerFeature.DisableCircularReferenceDetect));
            }
        }

        String traceId = TraceContext.putContextTraceId();
        RequestLogEntity logEntity = new RequestLogEntity();
        logEntity.setTitle("请求报文");
        logEntity.setRid(traceId);
        // Last path segment: /api/items/list gives "list".
        logEntity.setName(request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/") + 1));
        logEntity.setUrl(request.getRequestURL().toString());
        logEntity.setIp(request.getRemoteAddr());
        logEntity.setRequestStr(requestParm.toString());
        req.set(logEntity);
        log.info(JSON.toJSONString(logEntity));
    }

    private void writeAppResponse(RequestLogEntity reqEntity, Object ret, Long time) {
        ResponseLogEntity logEntity = new ResponseLogEntity();
        logEntity.setTitle("返回报文");
        logEntity.setRid(reqEntity.getRid());
        logEntity.setName(reqEntity.getName());
        logEntity.setUrl(reqEntity.getUrl());
        logEntity.setIp(reqEntity.getIp());
        logEntity.setResponseStr(JsonUtils.toJsonString(ret));
        logEntity.setTime(time);

        log.info(JSON.toJSONString(logEntity));
    }


}
