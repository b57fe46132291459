/*
 * Calls the service's own /health endpoint over localhost on a cron schedule, every minute by
 * default, and logs the response body with the round-trip time in milliseconds.
 */
package com.calnelor.elephant.image.core.business.config;

import com.calnelor.elephant.basecommon.help.OkHttpUtils;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HealthCheckJob {


    @Value("${server.port}")
    private String port;


    @Scheduled(cron = "${image.health.check.cron:0 * * * * ?}")
    public void check() {
        long start = System.currentTimeMillis();
        // The port is read from server.port, so the probe follows whatever port the server itself
        // is configured with.
        String result = OkHttpUtils.get(String.format("http://localhost:%s/health", port)).string();
        long end = System.currentTimeMillis();
        log.info("check health result: {}, cost:{}", result, end - start);

    }
}
