/*
 * Registers two Prometheus collectors, a request counter and a summary, each labelled by method.
 * They go into the registry behind Micrometer's PrometheusMeterRegistry, so they are exported with
 * the Micrometer metrics.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Summary;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UltraManConfiguration {

    @Bean("ultramanCounter")
    public Counter ultramanCounter(PrometheusMeterRegistry prometheusMeterRegistry) {
        // Registering a second collector under the same name in one registry fails, so each
        // collector is built once as a bean.
        return Counter.build().name("archive_ultraman_request_left")
                .labelNames("method")
                .help("Total requests.")
                .register(prometheusMeterRegistry.getPrometheusRegistry());
    }

    @Bean("oqsSummary")
    public Summary oqsSummary(PrometheusMeterRegistry prometheusMeterRegistry) {
        // A summary records the count and the sum of observed values for each method label.
        return Summary.build().name("archive_oqs")
                .labelNames("method")
                .help("oqs Summary.")
                .register(prometheusMeterRegistry.getPrometheusRegistry());
    }
}
