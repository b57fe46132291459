/*
 * Wraps every method annotated with LogApi, timing the call and filling a LogApiEntity from the
 * annotation, the JSON-serialized arguments, the request URI and the result, then publishing it to
 * "imageApiLogQueue" when a RabbitmqUtils bean exists. The intercepted method can leave a
 * MainHeader in MyThreadLocal on the same thread to supply tenant, bill and invoice fields, mark
 * the call failed without throwing, or override the URL. The aspect clears that thread-local after
 * every call. Exceptions are recorded with their stack trace and then rethrown unchanged.
 */
package com.calnelor.elephant.basecommon.log;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.log.IsSuccessEnum;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Component
public class LogAspect {

    private Logger logger = LoggerFactory.getLogger(LogAspect.class);

    /**
     * Outside a web request the URI lookup can throw; the empty catch around it absorbs that and
     * leaves the URL unset.
     */
    @Resource
    HttpServletRequest httpServletRequest;

    /**
     * Optional; without it the intercepted method still runs but no log is published.
     */
    @Autowired(required = false)
    private RabbitmqUtils rabbitmqUtils;

    @Pointcut("@annotation(com.calnelor.elephant.basecommon.annotation.LogApi)")
    public void logPoint() {
    }

    @Around("logPoint()")
    public Object aroundMethod(JoinPoint joinPoint) throws Throwable {

        // 初始化计时器
        StopWatch stopWatch = new StopWatch(joinPoint.getSignature().getName());

        LogApiEntity logApiEntity = new LogApiEntity();

        // Serialized before proceeding, so the log shows the arguments as they were on entry.
        String params = JSON.toJSONString(joinPoint.getArgs());

        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();

        Method method = methodSignature.getMethod();

        LogApi logApi = method.getAnnotation(LogApi.class);

        logApiEntity.setCreateTime(new Date());
        logApiEntity.setCreateUser("系统");
        logApiEntity.setMethodName(method.getName());
        logApiEntity.setMethodDescription(logApi.methodDescription());
        //特殊处理，影像切片参数缩略处理
        if ("syncImageUploadInfo".equals(logApi.methodCode())) {
            params = String.valueOf(params.length());
        }
        logApiEntity.setParams(params);
        logApiEntity.setSender(logApi.sender().getCode());
        logApiEntity.setReceiver(logApi.receiver().getCode());
        logApiEntity.setMethodCode(logApi.methodCode());
        logApiEntity.setSystemType(logApi.systemType().getCode());
        logApiEntity.setIsRetry(logApi.isRetry());
        logApiEntity.setExceptionDetail("");
        logApiEntity.setMethodType(logApi.methodType().getCode());
        // Starts as a success; the business-failure branch and the catch block overwrite both
        // flags.
        logApiEntity.setIsSuccess(IsSuccessEnum.SUCCESS.getCode());
        logApiEntity.setIsSuccessful(YesOrNoEnum.YES.getCode());
        try {
            logApiEntity.setMethodUrl(httpServletRequest.getRequestURI());
        } catch (Exception ex) {
        }
        Object object = null;

        MainHeader mainHeader = null;
        try {
            stopWatch.start();
            // The cast works because around advice is always handed a ProceedingJoinPoint.
            object = ((ProceedingJoinPoint) joinPoint).proceed();
            stopWatch.stop();

            // A String result is stored as-is so it is not wrapped in JSON quotes a second time.
            if (object instanceof String) {
                logApiEntity.setResult((String) object);
            } else {
                logApiEntity.setResult(JsonHelp.toString(object));
            }

            logApiEntity.setExecutionTime(Long.toString(stopWatch.getTotalTimeMillis()));
            // The header is read into the local before being cleared, so the finally block's URL
            // check still sees it.
            mainHeader = MyThreadLocal.getObject();
            MyThreadLocal.removeObject();
            if (mainHeader != null) {
                logApiEntity.setTenantId(mainHeader.getTenantId());
                logApiEntity.setNumber(mainHeader.getNumber());
                logApiEntity.setBillCode(mainHeader.getBillCode());
                logApiEntity.setInvoiceNo(mainHeader.getInvoiceNo());
                logApiEntity.setInvoiceCode(mainHeader.getInvoiceCode());
                // Lets the method report a business failure without throwing; its own result and
                // error message then replace the serialized return value.
                if (mainHeader.getIsSuccess() == IsSuccessEnum.FAIL) {
                    logApiEntity.setIsSuccess(IsSuccessEnum.FAIL.getCode());
                    logApiEntity.setIsSuccessful(YesOrNoEnum.NO.getCode());
                    logApiEntity.setResult(mainHeader.getResult());
                    logApiEntity.setExceptionDetail(mainHeader.getErrorMessage());
                }
            }


        } catch (Throwable throwable) {
            // The stopwatch was never stopped on this path, so the execution time stays unset.
            mainHeader = MyThreadLocal.getObject();
            if (mainHeader != null) {
                logApiEntity.setTenantId(mainHeader.getTenantId());
                logApiEntity.setNumber(mainHeader.getNumber());
                logApiEntity.setBillCode(mainHeader.getBillCode());
                logApiEntity.setInvoiceNo(mainHeader.getInvoiceNo());
                logApiEntity.setInvoiceCode(mainHeader.getInvoiceCode());
            }
            logApiEntity.setIsSuccess(IsSuccessEnum.FAIL.getCode());
            logApiEntity.setIsSuccessful(YesOrNoEnum.NO.getCode());
            try (StringWriter stringWriter = new StringWriter();
                 PrintWriter printWriter = new PrintWriter(stringWriter)) {
                throwable.printStackTrace(printWriter);
                StringBuffer buffer = stringWriter.getBuffer();
                logApiEntity.setExceptionDetail(buffer.toString());
            }
            // Rethrown so callers see the original exception; the finally block still publishes
            // the log first.
            throw throwable;
        } finally {
            // A non-empty URL from the header takes precedence over the request URI set earlier.
            if (mainHeader != null && ValidatorUtil.isNotEmpty(mainHeader.getMethodUrl())) {
                logApiEntity.setMethodUrl(mainHeader.getMethodUrl());
            }
            // Cleared on every path so a reused thread does not carry this header into the next
            // intercepted call.
            MyThreadLocal.removeObject();
            if (null != rabbitmqUtils) {
                rabbitmqUtils.sendByDirectExchange("imageApiLogQueue", logApiEntity);
            }
        }
        return object;
    }
}
