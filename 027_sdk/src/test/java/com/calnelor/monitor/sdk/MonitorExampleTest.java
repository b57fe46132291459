/*
 * Starts a Spring context from MonitorConfiguration, hands one MonitorPoint to MonitorAnalytics,
 * and waits for the point to be filled in with a trace id, env and client id.
 */
package com.calnelor.monitor.sdk;

import com.calnelor.monitor.sdk.configuration.MonitorConfiguration;
import com.calnelor.monitor.sdk.dto.MonitorPoint;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A monitor point handed to MonitorAnalytics, reported by the worker through MonitorFacade as a span. */
class MonitorExampleTest {

    @Test
    void reportsAMonitorPoint() throws InterruptedException {
        // try-with-resources closes the context and its beans even when an assertion fails.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MonitorConfiguration.class)) {
            MonitorPoint point = MonitorPoint.builder().eventType("invoice-upload").tenantId("1001")
                    .chainMainName("invoice").chainSubName("upload")
                    .indexData(Collections.singletonMap("amount", Collections.singletonList("100"))).build();
            context.getBean(MonitorAnalytics.class).addEvent(point);
            // Reporting happens on the worker, so the loop polls up to 50 times at 100 ms, 5 s in
            // all, and stops as soon as traceId is set.
            for (int i = 0; i < 50 && point.getTraceId() == null; i++) {
                Thread.sleep(100);
            }
            assertNotNull(point.getTraceId(), "the point was not reported");
            assertEquals("dev", point.getEnv());
            assertNotNull(point.getClientId());
        }
    }
}
