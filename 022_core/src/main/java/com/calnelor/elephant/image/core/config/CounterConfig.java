/*
 * Registers a Prometheus client Counter named image_ultraman_request_left with one label, method,
 * in the registry behind Micrometer's PrometheusMeterRegistry so it is exported with the other
 * metrics; each increment must supply a method label value.
 */
package com.calnelor.elephant.image.core.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Counter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * counterconfig
 */
@Configuration
public class CounterConfig {

    /**
     * ultraman counter
     *
     * @return counter
     */
    @Bean("ultramanCounter")
    public Counter ultramanCounter(PrometheusMeterRegistry prometheusMeterRegistry) {
        return Counter.build()
                .name("image_ultraman_request_left")
                .labelNames("method")
                .help("Total requests.")
                .register(prometheusMeterRegistry.getPrometheusRegistry());
    }

}
