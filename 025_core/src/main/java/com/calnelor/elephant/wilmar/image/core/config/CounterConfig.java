/*
 * Registers a Prometheus counter named image_ultraman_request_left, with one method label, in the
 * registry behind Micrometer's PrometheusMeterRegistry. It is exposed as the bean ultramanCounter.
 */
package com.calnelor.elephant.wilmar.image.core.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.prometheus.client.Counter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CounterConfig {

    @Bean("ultramanCounter")
    public Counter ultramanCounter(PrometheusMeterRegistry prometheusMeterRegistry) {
        // Registering a second collector with the same name in that registry throws an exception,
        // so only one such counter can exist per registry.
        return Counter.build()
                .name("image_ultraman_request_left")
                .labelNames("method")
                .help("Total requests.")
                .register(prometheusMeterRegistry.getPrometheusRegistry());
    }
}
