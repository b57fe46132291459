/*
 * Static registry from strategy name to instance, with helpers that turn a base queue name and its
 * configured strategies into physical queue names. allQueueName builds every combination of
 * suffixes, and currQueueName picks the single name for a message from its headers. Both apply the
 * strategies in their configured order, so each suffix position means the same in both results.
 */
package com.calnelor.elephant.image.core.business.config.queue.strategy;

import com.calnelor.elephant.image.core.business.config.queue.configuration.QueueIsolationProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QueueIsolationStrategyContext {

    /**
     * A plain HashMap filled while the beans are being created. Registering the same name again
     * replaces the entry.
     */
    private static final Map<String, QueueIsolationStrategy> queueIsolationStrategyCache = new HashMap<>();

    public static void registry(String strategyName, QueueIsolationStrategy strategy) {
        queueIsolationStrategyCache.put(strategyName, strategy);
    }

    private static QueueIsolationStrategy getStrategy(String strategyName) {
        return queueIsolationStrategyCache.get(strategyName);
    }

    public static List<String> allQueueName(String queueName, List<QueueIsolationProperties.IsolationStrategy> strategies) {
        // With no strategies this returns no names, while currQueueName returns the base name
        // unchanged.
        if (CollectionUtils.isEmpty(strategies)) {
            return new ArrayList<>();
        }
        List<List<String>> allQueueName = strategies.stream()
                .map(strategy -> getStrategy(strategy.getStrategy()).allQueue(strategy.getArgs()))
                .collect(Collectors.toList());
        // Putting the base name first makes it the only prefix that descartes starts from.
        allQueueName.add(0, Arrays.asList(queueName));
        return descartes(allQueueName);

    }

    // Cartesian product of the name parts, joined with SPLIT_CHAR
    private static List<String> descartes(List<List<String>> lists) {
        // For [[q], [0, 1], [a]] the result is [q_0_a, q_1_a]. Any empty inner list makes the
        // whole result empty.
        List<String> result = lists.get(0);
        for (int i = 1; i < lists.size(); i++) {
            final List<String> names = lists.get(i);
            result = result.stream().flatMap(prefix -> names.stream()
                    .map(name -> StringUtils.join(new String[]{prefix, QueueIsolationStrategy.SPLIT_CHAR, name}))).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * Uses the same order of strategies as allQueueName. For example, "q" with modulus size 2 then
     * text "a" gives "q_1_a" at an odd millisecond.
     */
    public static String currQueueName(String queueName, List<QueueIsolationProperties.IsolationStrategy> strategies, Map<String, Object> headers) {
        if (CollectionUtils.isEmpty(strategies)) {
            return queueName;
        }
        List<String> currQueueName = strategies.stream()
                .map(strategy -> getStrategy(strategy.getStrategy()).currQueue(strategy.getRouteKey(), strategy.getArgs(), headers))
                .collect(Collectors.toList());
        currQueueName.add(0, queueName);
        return StringUtils.join(currQueueName, QueueIsolationStrategy.SPLIT_CHAR);

    }
}
