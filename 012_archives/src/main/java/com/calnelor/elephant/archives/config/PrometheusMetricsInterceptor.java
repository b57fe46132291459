/*
 * Spring MVC interceptor that starts a Micrometer timer sample before each handled request. After
 * completion it stops the sample into an api_requests timer tagged by HTTP method, matched path
 * pattern and response status. The sample travels between the two callbacks as a request
 * attribute.
 */
package com.calnelor.elephant.archives.config;

import io.micrometer.core.instrument.Timer;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Times every API request into the Prometheus registry, by method, path pattern and status.
 */
public class PrometheusMetricsInterceptor implements HandlerInterceptor {

    /**
     * Keying the attribute by the class name keeps it apart from other request attributes.
     */
    private static final String START = PrometheusMetricsInterceptor.class.getName() + ".start";

    private final PrometheusMeterRegistry registry;

    public PrometheusMetricsInterceptor(PrometheusMeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START, Timer.start(registry));
        // Returning true lets every request go on to its handler, because this interceptor only
        // measures.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Object sample = request.getAttribute(START);
        // The check skips requests where no sample was stored under the key, since then the
        // attribute is null.
        if (sample instanceof Timer.Sample) {
            // The matched pattern, such as /items/{id} rather than /items/42, keeps one uri tag
            // value per route. Without a match the tag reads unknown.
            Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            ((Timer.Sample) sample).stop(Timer.builder("api_requests")
                    .tag("method", request.getMethod())
                    .tag("uri", pattern == null ? "unknown" : pattern.toString())
                    .tag("status", String.valueOf(response.getStatus()))
                    .register(registry));
        }
    }
}
