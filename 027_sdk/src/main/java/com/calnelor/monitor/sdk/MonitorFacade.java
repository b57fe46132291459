/*
 * Turns one monitor point into a single OpenTelemetry span. monitor runs three steps in order: it
 * checks the required fields, fills in missing fields on the same object, then records every field
 * as a span attribute. createSpan relies on fillUp having run first, because it reads ip, env,
 * clientId and businessTime from the point. The point is changed in place, so the caller sees the
 * filled-in values and the traceId afterwards.
 */
package com.calnelor.monitor.sdk;

import com.calnelor.monitor.sdk.dto.MonitorPoint;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class MonitorFacade {

    private static final Logger log = LoggerFactory.getLogger(MonitorFacade.class);
    /**
     * Supplied by the constructor; in this SDK it is the bean from MonitorConfiguration.
     */
    private final Tracer tracer;
    //uuid part of the clientId (appId + uuid)
    private String clientId = UUID.randomUUID().toString();

    /**
     * Nothing here throws for missing fields. A point without eventType or tenantId is still
     * filled in and recorded.
     */
    public void monitor(final MonitorPoint monitorPoint) {
        //参数校验
        validate(monitorPoint);
        //填充未赋值属性
        fillUp(monitorPoint);
        //生成span
        createSpan(monitorPoint);
        if (log.isInfoEnabled()) {
            log.info("monitor-platform, version:{},traceId:{},data:{}", MonitorPoint.VERSION, monitorPoint.getTraceId(), monitorPoint);
        }
    }

    /**
     * The span is started and ended in the same call, so its duration says nothing. The elapsed
     * time travels in the interval attribute instead.
     */
    private void createSpan(final MonitorPoint monitorPoint) {
        Span current = Span.current();
        String traceId = current.getSpanContext().getTraceId();
        final SpanBuilder spanBuilder = tracer.spanBuilder(monitorPoint.getEventType())
                .setParent(Context.current());
        Span span = spanBuilder.startSpan();
        // With no active context, the current span yields no usable trace id, so the new span's
        // own trace id is used instead.
        if (Context.current() == Context.root()) {
            traceId = span.getSpanContext().getTraceId();
            //初始化根context
            span.storeInContext(Context.current());
            log.info("monitor-platform, current span is context root,traceId:{}", traceId);
        }
        monitorPoint.setTraceId(traceId);
        span.setAttribute("version", MonitorPoint.VERSION);
        span.setAttribute("traceId", monitorPoint.getTraceId());
        span.setAttribute("eventType", monitorPoint.getEventType());
        span.setAttribute("chainMainName", monitorPoint.getChainMainName());
        span.setAttribute("chainSubName", monitorPoint.getChainSubName());

        // Each list element becomes its own key. For example, {"cpu": ["1", "2"]} becomes
        // indexData.cpu.0 = "1" and indexData.cpu.1 = "2".
        Map<String, List<String>> indexData = monitorPoint.getIndexData();
        if (indexData != null && !indexData.isEmpty()) {
            indexData.forEach((k, v) -> {
                for (int i = 0; i < v.size(); i++) {
                    span.setAttribute("indexData." + k + "." + i, v.get(i));
                }
            });
        }
        span.setAttribute("interval", monitorPoint.getInterval());
        span.setAttribute("tenantId", monitorPoint.getTenantId());
        span.setAttribute("success", monitorPoint.isSuccess());
        span.setAttribute("statusCode", monitorPoint.getStatusCode());
        span.setAttribute("statusMessage", monitorPoint.getStatusMessage());
        span.setAttribute("ip", monitorPoint.getIp());
        span.setAttribute("clientId", monitorPoint.getClientId());
        span.setAttribute("env", monitorPoint.getEnv());
        span.setAttribute("businessTime", monitorPoint.getBusinessTime());
        // Each business entry is prefixed in the same way, so "order" becomes traceData.order.
        Map<String, String> traceData = monitorPoint.getTraceData();
        if (!CollectionUtils.isEmpty(traceData)) {
            traceData.forEach((k, v) -> {
                span.setAttribute("traceData." + k, v);
            });
        }
        span.end();
    }

    /**
     * Changes only unset fields, except clientId, which is always overwritten.
     */
    private void fillUp(final MonitorPoint monitorPoint) {
        //计算ip
        String ip = monitorPoint.getIp();
        // If the local host cannot be resolved, the literal "unknown" is stored instead.
        if (StringUtils.isEmpty(ip)) {
            try {
                ip = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                ip = "unknown";
            }
            monitorPoint.setIp(ip);
        }
        //计算env
        String env = StringUtils.defaultIfBlank(monitorPoint.getEnv(), StringUtils.defaultIfBlank(System.getProperty("spring.profiles.active"), StringUtils.defaultIfBlank(System.getProperty("env"), "dev"))).toLowerCase();
        // The env comes from the first non-blank of these, in order: the point's own env,
        // spring.profiles.active, the env system property, then "dev". The result is lowercased,
        // so a PROD profile gives "prod".
        monitorPoint.setEnv(env);

        //计算businessTime
        long businessTime = monitorPoint.getBusinessTime() == 0 ? System.currentTimeMillis() : monitorPoint.getBusinessTime();
        // Zero counts as unset and is replaced by the current epoch milliseconds.
        monitorPoint.setBusinessTime(businessTime);

        //计算clientId
        String appId = System.getProperty("app.id");
        // Joins the app id and this instance's UUID with no separator, treating a missing app.id
        // as empty. Every point from one facade shares the same suffix.
        monitorPoint.setClientId(StringUtils.join(appId, clientId));
    }

    /**
     * Only logs the problems. The traceId printed is whatever the caller set, since it is filled
     * in later.
     */
    private static void validate(final MonitorPoint monitorPoint) {
        if (StringUtils.isEmpty(monitorPoint.getEventType())) {
            log.error("monitor info [eventType] does not has value,traceId:{}", monitorPoint.getTraceId());
        }
        if (StringUtils.isEmpty(monitorPoint.getTenantId())) {
            log.error("monitor info [tenantId] does not has value,traceId:{}", monitorPoint.getTraceId());
        }
    }

    public MonitorFacade(final Tracer tracer) {
        this.tracer = tracer;
    }
}
