/*
 * Provides the Tracer bean that MonitorFacade needs, and scans the SDK package so the facade and
 * analytics components are registered.
 */
package com.calnelor.monitor.sdk.configuration;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.calnelor.monitor.sdk"})
public class MonitorConfiguration {

    @Bean
    public Tracer tracer() {
        // Takes whatever OpenTelemetry instance is registered globally, naming this tracer with a
        // fixed instrumentation name and version.
        return GlobalOpenTelemetry.getTracer("monitor-platform-tracer", "1.0.0");
    }

}
