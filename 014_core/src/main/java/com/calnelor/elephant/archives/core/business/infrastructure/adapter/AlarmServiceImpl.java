/*
 * Reports a failure in three ways. It logs a warning tagged with the current trace id and
 * increments a Prometheus counter labelled by method name. When an alarm service bean exists, it
 * also sends that service a notice. The message-only overload wraps its text in an
 * UltramanException and delegates, so both overloads behave the same.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlarmServiceImpl implements AlarmService {
    private static final Logger log = LoggerFactory.getLogger(AlarmServiceImpl.class);

    /**
     * Injected as an Optional, so the application starts without that bean; Spring then supplies
     * an empty Optional and no notice is sent.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @Autowired
    private Counter ultramanCounter;

    @Override
    public void warning(String methodName, Exception error, Object... args) {
        // Both placeholders are filled, so SLF4J treats the trailing exception as the throwable
        // and logs its stack trace.
        log.warn("traceId:{},methodName:{}", TraceContext.getContextTraceId(), methodName, error);
        ultramanCounter.labels(methodName).inc();
        alarmService.ifPresent(service -> service.createNotice(TraceContext.getContextTraceId(), error, methodName, args));

    }

    @Override
    public void warning(String methodName, String errorMessage, Object... args) {
        this.warning(methodName, new UltramanException(errorMessage), args);
    }
}
