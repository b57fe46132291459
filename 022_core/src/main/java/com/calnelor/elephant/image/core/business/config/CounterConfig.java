/*
 * Builds the Prometheus collectors the image service records into and registers each one on the
 * collector registry behind Micrometer's PrometheusMeterRegistry, so they are scraped together
 * with Micrometer's own meters. A counter and two summaries are labelled by method, and the task
 * summary also by tenantID. The two gauges hold task counts per taskType, one current and one
 * historical.
 */
package com.calnelor.elephant.image.core.business.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CounterConfig {
    @Bean("ultramanCounter")
    public Counter ultramanCounter(PrometheusMeterRegistry registry) {
        // Each metric name may be registered only once on a registry. As singleton beans these
        // builders run once, but a second registration of the same name would be rejected.
        return Counter.build()
                .name("image_ultraman_request_left")
                .labelNames("method")
                .help("Total requests.")
                .register(registry.getPrometheusRegistry());
    }

    @Bean("ultramanSummary")
    public Summary ultramanSummary(PrometheusMeterRegistry registry) {
        // Entity engine call durations in milliseconds, one label value: the method.
        return Summary.build()
                .name("image_ultraman_request_summary")
                .labelNames("method")
                .help("ultraman request duration.")
                .register(registry.getPrometheusRegistry());
    }

    @Bean("taskQueueGauge")
    public Gauge taskQueueGauge(PrometheusMeterRegistry registry) {
        return Gauge.build()
                .name("image_task_count")
                .labelNames("taskType")
                .help("Total requests.")
                .register(registry.getPrometheusRegistry());
    }

    @Bean("taskHistoryGauge")
    public Gauge taskHistoryGauge(PrometheusMeterRegistry registry) {
        return Gauge.build()
                .name("image_task_history_count")
                .labelNames("taskType")
                .help("Total requests.")
                .register(registry.getPrometheusRegistry());
    }

    @Bean("taskSummary")
    public Summary taskSummary(PrometheusMeterRegistry registry) {
        // Each observation must supply two label values in this order, method then tenantID, and
        // each distinct pair forms its own series.
        return Summary.build()
                .name("image_task_summary")
                .labelNames("method","tenantID")
                .help("task Summary.")
                .register(registry.getPrometheusRegistry());
    }
}
