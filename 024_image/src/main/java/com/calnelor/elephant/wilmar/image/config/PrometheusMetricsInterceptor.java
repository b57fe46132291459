/*
 * Times HTTP requests into a Prometheus registry. preHandle stamps the start time in nanoseconds
 * on the request. afterCompletion reads that stamp back and records the elapsed time in the
 * http_api_requests timer, tagged by route pattern, method and status.
 */
package com.calnelor.elephant.wilmar.image.config;

import io.micrometer.core.instrument.Timer;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Times each request it intercepts into the registry, by route, method and status.
 */
public class PrometheusMetricsInterceptor implements HandlerInterceptor {

    /**
     * The key is prefixed with the class name so that it does not collide with other request
     * attributes.
     */
    private static final String START = PrometheusMetricsInterceptor.class.getName() + ".start";

    private final PrometheusMeterRegistry registry;

    public PrometheusMetricsInterceptor(PrometheusMeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START, System.nanoTime());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Object start = request.getAttribute(START);
        // Without a start stamp there is no elapsed time to compute, so nothing is recorded.
        if (start == null) {
            return;
        }
        // The matched pattern, such as /images/{id}, keeps one timer per route rather than one per
        // concrete path; the raw URI is used only when no pattern was set.
        Object route = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        Timer.builder("http_api_requests")
                .tag("uri", route != null ? route.toString() : request.getRequestURI())
                .tag("method", request.getMethod())
                .tag("status", String.valueOf(response.getStatus()))
                .register(registry)
                .record(System.nanoTime() - (Long) start, TimeUnit.NANOSECONDS);
    }
}
