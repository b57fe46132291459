/*
 * Contract for a named isolation strategy. allQueue lists every suffix a queue is split into, and
 * currQueue picks one suffix per message. The parts of a name are joined with SPLIT_CHAR.
 */
package com.calnelor.elephant.image.core.business.config.queue.strategy;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

public interface QueueIsolationStrategy {

    String SPLIT_CHAR = "_";

    String name();

    List<String> allQueue(Map<String, Object> args);

    String currQueue(String routeKey, Map<String, Object> args, Map<String, Object> context);

    @PostConstruct
    default void registry() {
        QueueIsolationStrategyContext.registry(name(), this);
    }
}
