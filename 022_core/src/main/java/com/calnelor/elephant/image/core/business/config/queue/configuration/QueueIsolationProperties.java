/*
 * Binds settings under "xforce.mq". Each isolation names its queues, a concurrency string and an
 * ordered list of strategies, and each strategy gives a registered name, its args and a header
 * routeKey.
 */
package com.calnelor.elephant.image.core.business.config.queue.configuration;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "xforce.mq")
public class QueueIsolationProperties {

    private List<QueueIsolation> isolations;

    @Data
    public static class QueueIsolation {
        private List<String> queueNames;
        private String concurrency;
        private List<IsolationStrategy> strategies;
    }

    @Data
    public static class IsolationStrategy {
        /**
         * Looked up in QueueIsolationStrategyContext, so it must be "text", "list" or "modulus".
         */
        private String strategy;
        private Map<String, Object> args;
        private String routeKey;
    }
}
